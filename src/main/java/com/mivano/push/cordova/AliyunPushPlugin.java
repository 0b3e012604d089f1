/*
 * Bridges JavaScript calls from a Cordova web view to the push SDK's CloudPushService and sends
 * push events back to the page. execute routes each action name to a private method, which calls
 * the SDK and completes the CallbackContext from the SDK's asynchronous callback. initPush starts
 * the SDK, registers it, and only then registers a vendor or FCM delivery path. The static senders
 * deliver notifications and messages to long-lived callbacks registered by onNotification and
 * onMessage. A notification that arrives before its callback exists is saved in the "push_events"
 * SharedPreferences under "pending_notification_event", and is replayed by a polling loop when the
 * plugin loads or when the callback is registered.
 */
package com.mivano.push.cordova;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class AliyunPushPlugin extends CordovaPlugin {
    private static final String TAG = "AliyunPushPlugin";
    /**
     * Set in pluginInitialize and set again in initPush after PushServiceFactory.init. Every
     * SDK-backed action reads this field without a null check.
     */
    private CloudPushService pushService;
    /**
     * Static so the static sendNotificationEvent can reach it. It holds the callback from the most
     * recent onNotification call, which keepCallback results keep open. While it is null,
     * notification events are cached in SharedPreferences instead of being delivered.
     */
    private static CallbackContext notificationCallback;
    /**
     * Static like notificationCallback, but no cache backs it: while it is null, sendMessageEvent
     * discards the event.
     */
    private static CallbackContext messageCallback;
    /**
     * The most recently loaded plugin. The static senders use it to reach the activity's
     * SharedPreferences, and getInstance returns it. It is null before the first load and after
     * onDestroy.
     */
    private static AliyunPushPlugin instance;
    /**
     * The same ID is used to create the channel and, in checkNotificationPermissions, to read back
     * its importance. Both uses must stay in step.
     */
    public static final String CHANNEL_ID = "aliyun_push_channel";

    // FCM Configuration for Chinese users
    private static final String FCM_CN_APPLICATION_ID = "YOUR_FCM_CN_APPLICATION_ID";
    /**
     * registerGCM receives this set only in the manufacturer path of initAndroidThirdPush, for the
     * three FCM case labels.
     */
    private static final String FCM_CN_API_KEY = "YOUR_FCM_CN_API_KEY";
    private static final String FCM_CN_PROJECT_ID = "YOUR_FCM_CN_PROJECT_ID";
    private static final String FCM_CN_SENDER_ID = "YOUR_FCM_CN_SENDER_ID";
    
    // FCM Configuration for International users
    private static final String FCM_INT_APPLICATION_ID = "YOUR_FCM_INT_APPLICATION_ID";
    /**
     * This set is used only when forceFcmOnly is true, and then for every device whatever its
     * manufacturer.
     */
    private static final String FCM_INT_API_KEY = "YOUR_FCM_INT_API_KEY";
    private static final String FCM_INT_PROJECT_ID = "YOUR_FCM_INT_PROJECT_ID";
    private static final String FCM_INT_SENDER_ID = "YOUR_FCM_INT_SENDER_ID";

    /**
     * Cordova calls this once when it loads the plugin. The order matters. instance is set first,
     * because sendNotificationEvent needs it to cache or clear events. The channel is created
     * before any notification can be posted to it. The cache check comes last, and its polling
     * loop delivers a stored click once JS registers onNotification.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        instance = this;
        
        // Create notification channel for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel and its manager methods exist only from API 26, which is why
            // this call is guarded.
            createNotificationChannel(cordova.getActivity().getApplicationContext());
        }
        
        // initPush replaces this reference after it calls PushServiceFactory.init.
        pushService = PushServiceFactory.getCloudPushService();
        
        // Check for cached notification events immediately during initialization
        // This ensures events are processed as early as possible when the plugin loads
        checkCachedNotificationEvent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so the static senders stop using this plugin's activity for caching, and stop
        // sending to this page's callbacks.
        instance = null;
        notificationCallback = null;
        messageCallback = null;
    }

    /**
     * Returns true for every known action and false for an unknown one. Cordova then reports the
     * unknown action to JS as invalid. Most handlers finish later, inside SDK callbacks. Any
     * exception thrown while an action is dispatched is logged, sent through
     * callbackContext.error, and makes execute return false. This includes the JSONException from
     * a missing or wrongly typed argument such as args.getString(0).
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            switch (action) {
                case "initPush":
                    // Expected args are [accessKey, accessSecret, optional config object].
                    // optJSONObject returns null when index 2 is not an object, so extraConfig
                    // stays null and FCM-only mode is off.
                    String accessKey = args.getString(0);
                    String accessSecret = args.getString(1);
                    JSONObject extraConfig = null;
                    if (args.length() > 2) {
                        extraConfig = args.optJSONObject(2);
                    }
                    initPush(accessKey, accessSecret, extraConfig, callbackContext);
                    return true;
                    
                case "setLogLevel":
                    setLogLevel(args.getInt(0), callbackContext);
                    return true;
                    
                case "getDeviceId":
                    getDeviceId(callbackContext);
                    return true;
                    
                case "bindAccount":
                    bindAccount(args.getString(0), callbackContext);
                    return true;
                    
                case "unbindAccount":
                    unbindAccount(callbackContext);
                    return true;
                    
                case "bindTag":
                    bindTag(args.getJSONArray(0), callbackContext);
                    return true;
                    
                case "unbindTag":
                    unbindTag(args.getJSONArray(0), callbackContext);
                    return true;
                    
                case "listTags":
                    listTags(callbackContext);
                    return true;
                    
                case "addAlias":
                    addAlias(args.getString(0), callbackContext);
                    return true;
                    
                case "removeAlias":
                    removeAlias(args.getString(0), callbackContext);
                    return true;
                    
                case "listAliases":
                    listAliases(callbackContext);
                    return true;
                    
                case "onNotification":
                    // Store reference for notification events
                    notificationCallback = callbackContext;
                    
                    // Check for any cached notification events that need to be sent
                    checkCachedNotificationEvent();
                    
                    // Keep callback for notification events
                    PluginResult notificationResult = new PluginResult(PluginResult.Status.OK);
                    // keepCallback keeps this JS callback open, so later sendPluginResult calls
                    // from sendNotificationEvent reach the same listener. Without it, Cordova
                    // would release the callback after this first OK result.
                    notificationResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(notificationResult);

                    Log.d(TAG, "onNotification callback registered");
                    return true;
                    
                case "onMessage":
                    // Store reference for message events
                    messageCallback = callbackContext;

                    // No initial result is sent here, so the JS call stays pending until the first
                    // message arrives through sendMessageEvent.
                    Log.d(TAG, "onMessage callback registered");
                    return true;
                    
                case "turnOffPush":
                    turnOffPush(callbackContext);
                    return true;
                    
                case "turnOnPush":
                    turnOnPush(callbackContext);
                    return true;
                    
                case "checkPushChannelStatus":
                    checkPushChannelStatus(callbackContext);
                    return true;
                    
                case "setBadgeNum":
                    setBadgeNum(args.getInt(0));
                    return true;

                case "checkNotificationPermissions":
                    checkNotificationPermissions(callbackContext);
                    return true;

                default:
                    return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error executing action: " + action, e);
            callbackContext.error("Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * IMPORTANCE_HIGH lets the system show this channel's notifications as heads-up banners. If
     * the channel already exists, creating it again with the same ID does not override an
     * importance the user has changed; only the name and description are updated.
     */
    private void createNotificationChannel(Context context) {
        Log.d(TAG, "Creating notification channel: " + CHANNEL_ID);
        
        CharSequence name = "Aliyun Push Notifications";
        String description = "App push notifications";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.enableVibration(true);
        // The pattern alternates off and on durations in milliseconds, starting with a wait. Here
        // that is wait 100, vibrate 200, wait 300, vibrate 400, and so on, about 2800 ms in total.
        channel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // The manager is null-checked, so a missing service skips channel creation instead of
        // throwing.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Registers a second delivery path through the AliyunThirdPushUtils helpers and completes
     * callbackContext exactly once. It reports success when a registration call returns. It
     * reports an error when the context is not an Application, when no manufacturer case matches,
     * or when a helper throws. With forceFcmOnly, FCM is registered with the INT credentials on
     * every device. Otherwise the lowercased manufacturer chooses the helper.
     */
    public void initAndroidThirdPush(CallbackContext callbackContext, boolean forceFcmOnly) {
        Context context = this.cordova.getActivity().getApplicationContext();
        // The helpers take an Application. This check reports an error through the callback
        // instead of failing with a ClassCastException on the cast below.
        if (!(context instanceof Application)) {
            callbackContext.error("Context is not an Application instance");
            return;
        }
        Application application = (Application) context;

        // Check if FCM only mode is requested
        if (forceFcmOnly) {
            try {
                // Use international FCM configuration for all devices
                AliyunThirdPushUtils.registerGCM(
                    application,
                    FCM_INT_SENDER_ID,
                    FCM_INT_APPLICATION_ID,
                    FCM_INT_PROJECT_ID,
                    FCM_INT_API_KEY
                );
                Log.d("AliyunPush", "Registered FCM-only push (production int, all devices)");
                callbackContext.success("FCM registered");
                return;
            } catch (Exception e) {
                String error = "FCM registration failed: " + e.getMessage();
                Log.e("AliyunPush", error, e);
                callbackContext.error(error);
                return;
            }
        }

        // Locale.ROOT keeps the lowercasing independent of the device language. Under a Turkish
        // locale, "I" would become a dotless "ı", and no case label would match.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // Stays false only when the switch reaches default, so an unlisted manufacturer gets an
        // error, not a silent success.
        boolean registered = false;

        try {
            switch (manufacturer) {
                case "xiaomi":
                    AliyunThirdPushUtils.registerXiaoMiPush(application, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
                    registered = true;
                    break;

                case "huawei":
                    AliyunThirdPushUtils.registerHuaweiPush(application);
                    registered = true;
                    break;

                case "oppo":
                    AliyunThirdPushUtils.registerOppoPush(
                            application,
                            "YOUR_OPPO_APP_KEY",
                            "YOUR_OPPO_APP_SECRET"
                    );
                    registered = true;
                    break;

                case "honor":
                    AliyunThirdPushUtils.registerHonorPush(application);
                    registered = true;
                    break;

                case "vivo":
                    AliyunThirdPushUtils.registerVivoPush(application);
                    registered = true;
                    break;

                // These three labels share FCM registration with the CN credentials. An unlisted
                // manufacturer does not fall back to FCM here; it gets an error.
                case "google":
                case "pixel":
                case "gms":
                    // FCM for Google devices
                    AliyunThirdPushUtils.registerGCM(
                        application,
                        FCM_CN_SENDER_ID,
                        FCM_CN_APPLICATION_ID,
                        FCM_CN_PROJECT_ID,
                        FCM_CN_API_KEY
                    );
                    registered = true;
                    break;

                default:
                    break;
            }

            if (registered) {
                Log.d("AliyunPush", "Registered OEM push for: " + manufacturer);
                callbackContext.success("Registered OEM push for " + manufacturer);
            } else {
                callbackContext.error("No push SDK registered for manufacturer: " + manufacturer);
            }
        } catch (Exception e) {
            Log.e("AliyunPush", "OEM push registration failed: " + e.getMessage(), e);
            callbackContext.error("Failed to register OEM push: " + e.getMessage());
        }
    }

    /**
     * Starts up in two stages. PushServiceFactory.init takes the keys, then register runs
     * asynchronously. Only after register succeeds is initAndroidThirdPush called, with a wrapper
     * callback that turns its plain string into JSON. JS therefore receives one of three results.
     * Full success gives {code: 200, message, deviceId}. A failed second stage gives {code:
     * "FCM_PUSH_FAILED" or "OEM_PUSH_FAILED", message, deviceId}. A failed SDK registration gives
     * {code: errorCode, message}.
     */
    private void initPush(String accessKey, String accessSecret, JSONObject extraConfig, final CallbackContext callbackContext) {
        Context context = this.cordova.getActivity().getApplicationContext();
        
        // Check for FCM configuration flag
        boolean useFcmOnly = false;
        // For example, {"useFcmOnly": true} enables FCM-only mode. A missing key or a null
        // extraConfig leaves it false.
        if (extraConfig != null) {
            useFcmOnly = extraConfig.optBoolean("useFcmOnly", false);
        }

        try {
            // Initialize Aliyun push FIRST
            com.alibaba.sdk.android.push.noonesdk.PushServiceFactory.init(
                    context,
                    accessKey,
                    accessSecret
            );

            // Then get the push service
            pushService = PushServiceFactory.getCloudPushService();

            // Start registration process
            final boolean finalUseFcmOnly = useFcmOnly;

            // finalUseFcmOnly exists because useFcmOnly is assigned twice, so the anonymous
            // classes below cannot capture it directly. Vendor or FCM registration is deferred to
            // onSuccess, so it runs only after the SDK has registered.
            pushService.register(context, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d("AliyunPush", "Aliyun push registered successfully: " + response);

                    // THEN initialize OEM/FCM - after Aliyun is ready
                    initAndroidThirdPush(
                            new CallbackContext("thirdPushInit", webView) {
                                // The wrapper overrides success(String) and error(String), so they
                                // send JSON on the original callbackContext. The "thirdPushInit"
                                // id passed to its constructor plays no part in these overrides.
                                @Override
                                public void success(String message) {
                                    try {
                                        JSONObject result = new JSONObject();
                                        result.put("code", 200);
                                        result.put("message", finalUseFcmOnly ?
                                                "FCM push initialized successfully" :
                                                "All push services initialized successfully");
                                        // The device ID is read after SDK registration has
                                        // succeeded, so JS gets it together with the init result.
                                        result.put("deviceId", pushService.getDeviceId());
                                        callbackContext.success(result);
                                    } catch (JSONException e) {
                                        callbackContext.error("Error creating response: " + e.getMessage());
                                    }
                                }

                                @Override
                                public void error(String message) {
                                    try {
                                        JSONObject error = new JSONObject();
                                        // The code here is a string, while the success code is the
                                        // number 200, so JS sees different types on the two paths.
                                        error.put("code", finalUseFcmOnly ? "FCM_PUSH_FAILED" : "OEM_PUSH_FAILED");
                                        error.put("message", (finalUseFcmOnly ?
                                                "FCM push failed: " : "OEM push failed: ") + message);
                                        error.put("deviceId", pushService.getDeviceId());
                                        callbackContext.error(error);
                                    } catch (JSONException e) {
                                        callbackContext.error((finalUseFcmOnly ? "FCM" : "OEM") +
                                                " push failed and error creating response: " + e.getMessage());
                                    }
                                }
                            },
                            finalUseFcmOnly
                    );
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    Log.e("AliyunPush", "Aliyun push init failed: " + errorMessage);
                    try {
                        JSONObject error = new JSONObject();
                        error.put("code", errorCode);
                        error.put("message", errorMessage);
                        callbackContext.error(error);
                    } catch (JSONException e) {
                        callbackContext.error("Init failed: " + errorMessage);
                    }
                }
            });

        } catch (Exception e) {
            // Catches only exceptions thrown synchronously by init or register. Registration
            // failures reported later arrive through onFailed instead.
            callbackContext.error("Push init error: " + e.getMessage());
        }
    }

    /**
     * The level is passed to the SDK unchanged, and success is sent right away without waiting for
     * any SDK result.
     */
    private void setLogLevel(int level, CallbackContext callbackContext) {
        pushService.setLogLevel(level);
        callbackContext.success();
    }

    /**
     * A null ID from the SDK is reported as an error instead of a success with no value.
     */
    private void getDeviceId(CallbackContext callbackContext) {
        String deviceId = pushService.getDeviceId();
        if (deviceId != null) {
            callbackContext.success(deviceId);
        } else {
            callbackContext.error("Device ID not available");
        }
    }

    /**
     * This method and the account, tag, alias and channel wrappers below follow one pattern. They
     * forward to pushService, pass the SDK's response string to JS unparsed on success, and on
     * failure send a fixed prefix plus the SDK message, dropping errorCode.
     */
    private void bindAccount(String account, final CallbackContext callbackContext) {
        pushService.bindAccount(account, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("Bind account failed: " + errorMessage);
            }
        });
    }

    private void unbindAccount(final CallbackContext callbackContext) {
        pushService.unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("Unbind account failed: " + errorMessage);
            }
        });
    }

    /**
     * The JSON array is copied into a String[] in order, and an empty array becomes an empty
     * String[]. A JSONException from getString propagates to execute, which reports it to JS.
     */
    private void bindTag(JSONArray tagsArray, final CallbackContext callbackContext) throws JSONException {
        String[] tags = new String[tagsArray.length()];
        for (int i = 0; i < tagsArray.length(); i++) {
            tags[i] = tagsArray.getString(i);
        }

        // DEVICE_TARGET makes the tag operation apply to this device. listTags and unbindTag use
        // the same target, so their results refer to the same set of tags.
        pushService.bindTag(CloudPushService.DEVICE_TARGET, tags, null, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("Bind tag failed: " + errorMessage);
            }
        });
    }

    /**
     * Mirrors bindTag: the same array conversion and the same DEVICE_TARGET, with unbindTag as the
     * call.
     */
    private void unbindTag(JSONArray tagsArray, final CallbackContext callbackContext) throws JSONException {
        String[] tags = new String[tagsArray.length()];
        for (int i = 0; i < tagsArray.length(); i++) {
            tags[i] = tagsArray.getString(i);
        }

        pushService.unbindTag(CloudPushService.DEVICE_TARGET, tags, null, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("Unbind tag failed: " + errorMessage);
            }
        });
    }

    /**
     * The SDK's response string is passed to JS as is; parsing it is left to the JS side.
     */
    private void listTags(final CallbackContext callbackContext) {
        pushService.listTags(CloudPushService.DEVICE_TARGET, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("List tags failed: " + errorMessage);
            }
        });
    }

    /**
     * The alias is passed through unchanged, with no check for null or empty values.
     */
    private void addAlias(String alias, final CallbackContext callbackContext) {
        pushService.addAlias(alias, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("Add alias failed: " + errorMessage);
            }
        });
    }
    
    /**
     * Called both from pluginInitialize and when onNotification registers, so two polling loops
     * can run for the same stored event. The equality check in
     * waitForNotificationCallbackAndSendEvent makes sure only one of them delivers it. Any
     * exception, such as a failure to reach the activity's preferences, is logged and not
     * rethrown.
     */
    private void checkCachedNotificationEvent() {
        try {
            SharedPreferences prefs = cordova.getActivity().getSharedPreferences("push_events", Context.MODE_PRIVATE);
            String cachedEvent = prefs.getString("pending_notification_event", null);
            
            // The retry count starts at 0, which gives the loop its full 30 tries.
            if (cachedEvent != null) {
                Log.d(TAG, "Found cached notification event: " + cachedEvent);
                
                // Try to send the cached event if notification callback is ready
                waitForNotificationCallbackAndSendEvent(cachedEvent, 0);
            } else {
                Log.d(TAG, "No cached notification event found");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking cached notification events", e);
        }
    }
    
    /**
     * Polls for the notification callback. When it is set, the stored event is delivered once.
     * Otherwise the method schedules itself again 200 ms later. Counts 0 through 29 each schedule
     * another try, so the wait is 30 × 200 ms = 6000 ms before the event is left for the next
     * launch. Because the method is synchronized on the plugin, two loops cannot deliver and clear
     * the same event at once.
     */
    private synchronized void waitForNotificationCallbackAndSendEvent(String eventJson, int retryCount) {
        if (notificationCallback != null) {
            // Callback is ready, send the event
            try {
                SharedPreferences prefs = cordova.getActivity().getSharedPreferences("push_events", Context.MODE_PRIVATE);
                // Another check may have sent and cleared this event while this one waited.
                if (!eventJson.equals(prefs.getString("pending_notification_event", null))) {
                    return;
                }
                JSONObject eventData = new JSONObject(eventJson);
                // sendNotificationEvent also clears the stored entry, but only when its
                // re-serialized text matches. The remove below clears the entry even if the text
                // differs.
                sendNotificationEvent(eventData);
                
                // Clear the cached event after successfully sending it
                // The stored event is removed only after it has been handed to
                // sendNotificationEvent. A JSON parse failure leaves it in storage.
                prefs.edit().remove("pending_notification_event").apply();
                
                Log.d(TAG, "Cached notification event processed successfully");
            } catch (JSONException e) {
                Log.e(TAG, "Error processing cached notification event", e);
            }
        } else if (retryCount < 30) { // Wait up to 6 seconds (30 * 200ms)
            // Schedule another check
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Use a separate thread to avoid blocking
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200); // Wait 200ms
                                waitForNotificationCallbackAndSendEvent(eventJson, retryCount + 1);
                            } catch (InterruptedException e) {
                                // After an interrupt the loop ends without rescheduling. The event
                                // stays in SharedPreferences because nothing removed it, so a
                                // later check can still find it.
                                Thread.currentThread().interrupt();
                            }
                        }
                    });
                }
            });
        } else {
            // Writes the event back under the same key. Its only source is that key, so the value
            // is unchanged and the next checkCachedNotificationEvent picks it up again.
            SharedPreferences prefs = cordova.getActivity().getSharedPreferences("push_events", Context.MODE_PRIVATE);
            prefs.edit().putString("pending_notification_event", eventJson).apply();
            Log.w(TAG, "Failed to send cached notification event after 30 retries, saved for next launch");
        }
    }

    /**
     * Same pattern as addAlias. The SDK decides what happens when the alias is not bound.
     */
    private void removeAlias(String alias, final CallbackContext callbackContext) {
        pushService.removeAlias(alias, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("Remove alias failed: " + errorMessage);
            }
        });
    }

    /**
     * The alias list comes back as the SDK's raw response string.
     */
    private void listAliases(final CallbackContext callbackContext) {
        pushService.listAliases(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("List aliases failed: " + errorMessage);
            }
        });
    }

    /**
     * On success the response string goes to JS. Whether pushes are then suppressed is up to the
     * SDK.
     */
    private void turnOffPush(final CallbackContext callbackContext) {
        pushService.turnOffPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("Turn off push failed: " + errorMessage);
            }
        });
    }

    /**
     * The counterpart of turnOffPush, with the same pass-through of results.
     */
    private void turnOnPush(final CallbackContext callbackContext) {
        pushService.turnOnPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("Turn on push failed: " + errorMessage);
            }
        });
    }

    /**
     * The status is returned as the SDK's response string, without parsing.
     */
    private void checkPushChannelStatus(final CallbackContext callbackContext) {
        pushService.checkPushChannelStatus(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                callbackContext.success(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                callbackContext.error("Check status failed: " + errorMessage);
            }
        });
    }

    // Static method for sending notification events to JS
    public static void sendNotificationEvent(JSONObject eventData) {
        // Delivers with keepCallback, so the same JS listener also receives later events. With no
        // callback, the event's toString() is stored under one fixed key, so a newer undelivered
        // event overwrites an older one. With no live instance, the event is logged and dropped.
        if (notificationCallback != null) {
            Log.d(TAG, "Sending notification event to JS: " + eventData.toString());
            PluginResult result = new PluginResult(PluginResult.Status.OK, eventData);
            result.setKeepCallback(true);
            notificationCallback.sendPluginResult(result);
            // A click its sender cached is handed on now, so it is not kept for the next start.
            if (instance != null && instance.cordova != null) {
                SharedPreferences prefs = instance.cordova.getActivity().getSharedPreferences("push_events", Context.MODE_PRIVATE);
                // The entry is removed only when its text equals this event's text, so a different
                // event still waiting in the cache is kept.
                if (eventData.toString().equals(prefs.getString("pending_notification_event", null))) {
                    prefs.edit().remove("pending_notification_event").apply();
                }
            }
        } else {
            // Cache the event for when the app is ready
            Log.w(TAG, "Notification callback not registered yet, caching event: " + eventData.toString());
            
            try {
                // Store the event in SharedPreferences as a fallback
                if (instance != null && instance.cordova != null) {
                    SharedPreferences prefs = instance.cordova.getActivity().getSharedPreferences("push_events", Context.MODE_PRIVATE);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background. A check that follows immediately therefore already sees the
                    // event.
                    prefs.edit().putString("pending_notification_event", eventData.toString()).apply();
                    Log.d(TAG, "Event cached successfully");
                } else {
                    Log.w(TAG, "Cannot cache event without instance or cordova context");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error caching notification event", e);
            }
        }
    }

    // Static method for sending message events to JS
    public static void sendMessageEvent(JSONObject eventData) {
        // Messages have no cache: an event that arrives while no onMessage callback is registered
        // is not kept.
        if (messageCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, eventData);
            result.setKeepCallback(true);
            messageCallback.sendPluginResult(result);
        }
    }
    
    /**
     * Fetches the service from the factory instead of reading the pushService field, and gives it
     * the application context with the count unchanged.
     */
    private void setBadgeNum(int badgeNum) {
        Context context = this.cordova.getActivity().getApplicationContext();
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.setBadgeNum(context, badgeNum);
    }

    // Instance getter for static methods
    public static AliyunPushPlugin getInstance() {
        // Null before the plugin has loaded and after onDestroy, so callers must check the result.
        return instance;
    }

    /**
     * Builds one JSON snapshot and returns it in a single success call. It holds
     * notificationsEnabled, channelEnabled, headsUpEnabled, floatWindowEnabled, manufacturer,
     * model, sdkInt and vendorSpecific. channelImportance is present only on API 26 and above, and
     * only when the channel exists. A JSONException while building the snapshot is reported as an
     * error instead.
     */
    private void checkNotificationPermissions(final CallbackContext callbackContext) {
        Context context = this.cordova.getActivity().getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        try {
            JSONObject result = new JSONObject();
            String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            
            // 1. Check if notifications are enabled at all
            boolean notificationsEnabled = areNotificationsEnabled(context, notificationManager);
            result.put("notificationsEnabled", notificationsEnabled);
            
            // 2. Check if our specific channel allows importance (for Android 8.0+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Returns null when no channel with this ID exists on the device, which the else
                // branch handles.
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                if (channel != null) {
                    int importance = channel.getImportance();
                    result.put("channelImportance", importance);
                    // For example, IMPORTANCE_NONE (0) gives channelEnabled false.
                    // IMPORTANCE_DEFAULT (3) gives channelEnabled true but headsUpEnabled false.
                    // IMPORTANCE_HIGH (4) or above gives both true.
                    result.put("channelEnabled", importance != NotificationManager.IMPORTANCE_NONE);
                    result.put("headsUpEnabled", importance >= NotificationManager.IMPORTANCE_HIGH);
                } else {
                    // With no channel, both flags are false and channelImportance is left out, so
                    // JS must check that the key exists.
                    result.put("channelEnabled", false);
                    result.put("headsUpEnabled", false);
                }
            } else {
                // For older Android versions, check overall permission
                result.put("channelEnabled", notificationsEnabled);
                result.put("headsUpEnabled", notificationsEnabled); // Assume enabled if general notifications work
            }
            
            // 3. Check float window permission (can draw over other apps)
            boolean floatWindowEnabled = checkFloatWindowPermission(context);
            // canDrawOverlays reports whether the app holds the permission to draw over other
            // apps.
            result.put("floatWindowEnabled", floatWindowEnabled);
            
            // 4. Device and OS information
            result.put("manufacturer", Build.MANUFACTURER);
            result.put("model", Build.MODEL);
            result.put("sdkInt", Build.VERSION.SDK_INT);
            
            // 5. Vendor-specific checks and information
            JSONObject vendorInfo = checkVendorSpecificPermissions(context, manufacturer);
            // Receives the lowercased manufacturer, while the manufacturer field above keeps
            // Build.MANUFACTURER's original case.
            result.put("vendorSpecific", vendorInfo);
            
            Log.d(TAG, "Notification permissions: " + result.toString());
            callbackContext.success(result);
        } catch (JSONException e) {
            Log.e(TAG, "Error checking notification permissions", e);
            callbackContext.error("Error checking permissions: " + e.getMessage());
        }
    }
    
    /**
     * The result depends only on the notification manager's app-wide switch, not on any single
     * channel.
     */
    private boolean areNotificationsEnabled(Context context, NotificationManager notificationManager) {
        return notificationManager.areNotificationsEnabled();
    }
    
    /**
     * Reads the current overlay permission state each time it is called; nothing is cached.
     */
    private boolean checkFloatWindowPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }
    
    /**
     * Maps the lowercased manufacturer to a vendor family and a fixed instruction note. Several
     * labels share one family, and headsUpSupported is true in every branch. If a put throws, the
     * object is returned with whatever keys were already added.
     */
    private JSONObject checkVendorSpecificPermissions(Context context, String manufacturer) {
        JSONObject vendorInfo = new JSONObject();
        try {
            // Matching is exact on the lowercased string. For example, "acme" matches no label, so
            // the default branch echoes "acme" as the vendor and attaches the generic note.
            switch (manufacturer) {
                case "huawei":
                case "honor":
                    vendorInfo.put("vendor", "huawei");
                    vendorInfo.put("headsUpSupported", true);
                    vendorInfo.put("note", "华为操作步骤：1.点击'通知管理' 2.点击具体的通知渠道 3.开启'横幅' 4.开启'锁屏显示'");
                    break;
                case "xiaomi":
                case "redmi":
                    vendorInfo.put("vendor", "xiaomi");
                    vendorInfo.put("headsUpSupported", true);
                    vendorInfo.put("note", "小米操作步骤：1.点击'通知类别'或直接点击通知名称 2.将'重要程度'设为'紧急' 3.开启'横幅通知' 4.开启'锁屏通知'");
                    break;
                case "oppo":
                case "realme":
                case "oneplus":
                    vendorInfo.put("vendor", "oppo");
                    vendorInfo.put("headsUpSupported", true);
                    vendorInfo.put("note", "OPPO操作步骤：1.找到'提醒方式'或'通知方式' 2.选择'横幅' 3.开启'锁屏显示'");
                    break;
                case "vivo":
                    vendorInfo.put("vendor", "vivo");
                    vendorInfo.put("headsUpSupported", true);
                    vendorInfo.put("note", "VIVO操作步骤：1.点击'通知管理' 2.找到'横幅通知'选项 3.设置为'允许' 4.开启'锁屏通知'");
                    break;
                default:
                    vendorInfo.put("vendor", manufacturer);
                    vendorInfo.put("headsUpSupported", true);
                    vendorInfo.put("note", "操作步骤：1.点击通知渠道 2.将重要程度设为'高'或'紧急' 3.开启横幅通知");
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error creating vendor permissions", e);
        }
        return vendorInfo;
    }
}
