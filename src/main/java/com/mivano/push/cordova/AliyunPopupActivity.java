/*
 * Turns a tapped push notification into a launch of the app's main activity. A notification is
 * handled in one of two ways. The first is from the activity's intent extras in onCreate or
 * onNewIntent, accepted only when they carry a "payload" key. The second is the SDK's
 * onSysNoticeOpened callback, which onNotificationOpenedInApp also routes to. Both paths cache one
 * JSON event in SharedPreferences, try to hand it to AliyunPushPlugin by reflection, start the
 * main activity with the target page and extras, and finish. mDidHandleFromExtras makes the
 * callback path return early once the intent path has succeeded.
 */
package com.mivano.push.cordova;

import android.os.Bundle;
import android.util.Log;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aliyun popup activity for handling push notification clicks in cordova
 */
public class AliyunPopupActivity extends AndroidPopupActivity {

    private static final String TAG = "AliyunPopupActivity";

    /**
     * True once handlePushNotificationFromIntent has succeeded; onSysNoticeOpened checks it so one
     * tap is not delivered twice.
     */
    private boolean mDidHandleFromExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "AliyunPopupActivity onCreate");

        Log.e("PUSH_DEBUG", "=== POPUP ACTIVITY CREATED ===");

        // When the intent path does not handle the notification, the activity stays open for
        // onSysNoticeOpened, which finishes it in its finally block.
        mDidHandleFromExtras = false;

        try {
            if (handlePushNotificationFromIntent()) {
                mDidHandleFromExtras = true;
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onCreate", e);
            // An exception here also closes the activity, with nothing cached or launched.
            finish();
        }
    }

    private boolean handlePushNotificationFromIntent() {
        try {
            android.content.Intent intent = getIntent();
            if (intent == null) {
                return false;
            }

            android.os.Bundle extras = intent.getExtras();
            if (extras == null || extras.isEmpty()) {
                return false;
            }

            Log.d(TAG, "Intent extras: " + extras.toString());

            String title = getStringExtra(extras, "title", "");
            // Fallbacks are nested and all evaluated eagerly: summary uses "summary", else "body";
            // targetPage uses "targetPage", else "page", else "url", else "/". For example, extras
            // with body "Hi" and url "/news" and no summary or page give summary "Hi" and
            // targetPage "/news".
            String summary = getStringExtra(extras, "summary", getStringExtra(extras, "body", ""));
            String targetPage = getStringExtra(extras, "targetPage", getStringExtra(extras, "page", getStringExtra(extras, "url", "/")));

            java.util.Map<String, String> extrasMap = new java.util.HashMap<>();
            // Every extra is copied as its String.valueOf text, except null values and keys
            // starting with "google." or "gcm.".
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value == null) {
                    continue;
                }
                if (key.startsWith("google.") || key.startsWith("gcm.")) {
                    continue;
                }
                extrasMap.put(key, String.valueOf(value));
            }

            // Extras without "payload" are not treated as a push click: nothing is cached or
            // launched, and the caller leaves the activity open.
            if (!extrasMap.containsKey("payload")) {
                return false;
            }

            // Runs after title, summary and targetPage are read, so a value found only in the
            // payload reaches the map but not the targetPage variable. startMainActivity later
            // writes the map's targetPage entry over its own extra.
            parsePayloadIntoExtMap(extrasMap);

            cacheNotificationEvent(title, summary, targetPage, extrasMap);
            startMainActivity(targetPage, extrasMap);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error handling push notification from intent", e);
            return false;
        }
    }

    private static String getStringExtra(Bundle extras, String key, String defaultValue) {
        Object value = extras.get(key);
        return value != null ? String.valueOf(value) : defaultValue;
    }

    /**
     * Merges payload fields into the map without overwriting keys already present, so intent
     * extras win over the nested ext object, and ext wins over the flat keys. The payload must be
     * a JSON array, and only its first element is read. Example:
     * [{"ext":"{\"class_id\":7}","type":"chat"}] adds class_id "7" and type "chat" if those keys
     * are absent. A parse error is logged, and any entries added before it remain.
     */
    private void parsePayloadIntoExtMap(java.util.Map<String, String> extrasMap) {
        String payload = extrasMap.get("payload");
        if (payload == null || payload.isEmpty()) {
            return;
        }

        try {
            JSONArray payloadArray = new JSONArray(payload);
            if (payloadArray.length() == 0) return;

            JSONObject element = payloadArray.getJSONObject(0);

            // First: Look for the nested "ext" object
            if (element.has("ext")) {
                // optString also returns the text of a nested object, so ext may be a JSON string
                // or an object and is parsed as JSON either way.
                String extContent = element.optString("ext", null);
                if (extContent != null && !extContent.isEmpty()) {
                    JSONObject extJson = new JSONObject(extContent);
                    java.util.Iterator<String> keys = extJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!extrasMap.containsKey(key)) {
                            Object val = extJson.opt(key);
                            if (val != null) {
                                extrasMap.put(key, String.valueOf(val));
                            }
                        }
                    }
                }
            }

            // Second: Look for flat keys directly on the element
            String[] keysToCheck = new String[]{
                "chatType", "type", "class_id", "class_name", "class_users", "class_user_ids",
                "studentName", "student_id", "jclass", "school_id", "school_name",
                "user_id", "user_name", "targetPage", "page"
            };

            // Only these listed keys are lifted from the element; other flat fields stay inside
            // the payload string.
            for (String key : keysToCheck) {
                if (!extrasMap.containsKey(key) && element.has(key)) {
                    String val = element.optString(key, null);
                    if (val != null) {
                        extrasMap.put(key, val);
                    }
                }
            }
        } catch (org.json.JSONException e) {
            Log.w(TAG, "Failed to parse payload for ext params", e);
        }
    }

    @Override
    protected void onSysNoticeOpened(String title, String summary, java.util.Map<String, String> extras) {
        Log.d(TAG, "=== SYSTEM NOTICE OPENED ===");
        Log.d(TAG, "Title: " + title);
        Log.d(TAG, "Summary: " + summary);
        Log.d(TAG, "Extras: " + extras);

        // If we already handled this notification from intent extras (cold launch),
        // skip the duplicate processing from the SDK callback
        if (mDidHandleFromExtras) {
            Log.d(TAG, "Already handled from intent extras, skipping duplicate");
            return;
        }

        // Extract target page from extras
        String targetPage = "/";
        // Precedence is targetPage, then url, then page, then "/", because page is assigned first
        // and can be overwritten. Example: extras {page:"/a", url:"/b"} give "/b".
        if (extras != null) {
            if (extras.containsKey("page")) {
                targetPage = extras.get("page");
            }
            if (extras.containsKey("targetPage")) {
                targetPage = extras.get("targetPage");
            } else if (extras.containsKey("url")) {
                targetPage = extras.get("url");
            }
        }

        try {
            // Cache notification event for later processing by plugin
            cacheNotificationEvent(title, summary, targetPage, extras);

            // Launch main activity
            startMainActivity(targetPage, extras);

        } catch (Exception e) {
            Log.e(TAG, "Error processing notification", e);
        } finally {
            // Always finish this popup activity to return to the launched app
            finish();
        }
    }

    /**
     * The event is stored under one fixed key, so a pending event not yet read is replaced by the
     * latest tap. apply writes asynchronously.
     */
    private void cacheNotificationEvent(String title, String summary, String targetPage,
                                       java.util.Map<String, String> extras) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("type", "notificationOpened");
            eventData.put("action", "click");
            eventData.put("title", title);
            eventData.put("summary", summary);
            eventData.put("targetPage", targetPage);
            eventData.put("timestamp", System.currentTimeMillis());

            if (extras != null) {
                // Map values are all Strings, so "extras" becomes a flat JSON object of string
                // fields.
                eventData.put("extras", new JSONObject(extras));
            }

            // Use SharedPreferences to store the event for processing by the plugin
            android.content.SharedPreferences prefs = getSharedPreferences("push_events", MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pending_notification_event", eventData.toString());
            editor.apply();

            Log.d(TAG, "Notification event cached: " + eventData.toString());

            // Also try to send event directly if plugin is available
            try {
                // Caching happens before this call, so the event is kept even when
                // AliyunPushPlugin or its sendNotificationEvent method is missing or throws.
                // invoke with a null target works only if the method is static.
                Class<?> pluginClass = Class.forName("com.mivano.push.cordova.AliyunPushPlugin");
                Method sendEventMethod = pluginClass.getMethod("sendNotificationEvent", JSONObject.class);
                sendEventMethod.invoke(null, eventData);
            } catch (Exception e) {
                Log.e(TAG, "Error directly sending notification event", e);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error caching notification event", e);
        }
    }

    /**
     * The intent is taken from the package's launch intent, else from getMainActivityName, else
     * from <package>.MainActivity; if none can be built, only an error is logged. setFlags
     * replaces any flags the launch intent already carried.
     */
    private void startMainActivity(String targetPage, java.util.Map<String, String> extras) {
        try {
            android.content.Intent mainIntent = null;

            // Try to get the launch intent first (preferred method)
            try {
                mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            } catch (Exception e) {
                Log.e(TAG, "Error getting launch intent", e);
            }

            if (mainIntent == null) {
                // Fallback to explicit main activity
                try {
                    String mainActivityName = getMainActivityName();
                    if (mainActivityName != null) {
                        mainIntent = new android.content.Intent();
                        mainIntent.setComponent(new android.content.ComponentName(getPackageName(), mainActivityName));
                    } else {
                        // Try with .MainActivity as last resort
                        mainIntent = new android.content.Intent();
                        mainIntent.setClassName(this, getPackageName() + ".MainActivity");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error building main activity intent", ex);
                }
            }

            if (mainIntent != null) {
                // Clear top and start in a new task
                mainIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                  android.content.Intent.FLAG_ACTIVITY_NEW_TASK |
                                  android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Add target page as extra
                mainIntent.putExtra("targetPage", targetPage);
                mainIntent.putExtra("fromPush", true);

                // Add all notification extras to intent
                if (extras != null) {
                    // Map entries are added after targetPage and fromPush, so a map key with
                    // either name replaces those values.
                    for (java.util.Map.Entry<String, String> entry : extras.entrySet()) {
                        mainIntent.putExtra(entry.getKey(), entry.getValue());
                    }
                }

                Log.d(TAG, "Starting main activity with targetPage: " + targetPage);
                startActivity(mainIntent);
            } else {
                Log.e(TAG, "Could not create intent to start main activity");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error starting main activity", e);
        }
    }

    /**
     * Tries each class name with Class.forName first, then the activity resolved for ACTION_MAIN
     * with CATEGORY_LAUNCHER; returns null when neither yields a name.
     */
    private String getMainActivityName() {
        try {
            // First try common naming
            String[] possibleNames = {
                getPackageName() + ".MainActivity",
                getPackageName() + ".Main",
                "MainActivity"
            };

            for (String name : possibleNames) {
                try {
                    Class.forName(name);
                    return name;
                } catch (ClassNotFoundException e) {
                    // Try next
                }
            }

            // If not found, try to get from PackageManager
            android.content.Intent launchIntent = new android.content.Intent(android.content.Intent.ACTION_MAIN);
            launchIntent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);

            android.content.pm.ResolveInfo resolveInfo = getPackageManager().resolveActivity(
                launchIntent,
                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY
            );

            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                return resolveInfo.activityInfo.name;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting main activity name", e);
        }

        return null;
    }

    /**
     * Forwards to onSysNoticeOpened, so the same duplicate check, launch and finish apply.
     */
    protected void onNotificationOpenedInApp(String title, String summary, java.util.Map<String, String> extras) {
        Log.d(TAG, "=== NOTIFICATION OPENED IN APP ===");
        Log.d(TAG, "Title: " + title);
        Log.d(TAG, "Summary: " + summary);
        Log.d(TAG, "Extras: " + extras);
        // For this activity, we handle in-app notifications the same way
        onSysNoticeOpened(title, summary, extras);
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "AliyunPopupActivity onNewIntent");
        if (intent != null) {
            // setIntent is required because handlePushNotificationFromIntent reads the extras
            // through getIntent.
            setIntent(intent);
            if (handlePushNotificationFromIntent()) {
                mDidHandleFromExtras = true;
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "AliyunPopupActivity onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "AliyunPopupActivity onPause");
    }

    /**
     * The resume, pause and destroy overrides only log and hold no notification logic.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "AliyunPopupActivity onDestroy");
    }
}
