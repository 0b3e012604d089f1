package cn.com.elrilix.www;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.mivano.push.cordova.AliyunPushPlugin;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import xu.li.cordova.wechat.Wechat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the page's JavaScript as cordova.js does: starts the app's MainActivity, reports the page
 * load, takes the bridge secret and calls plugins through cordova.exec, collecting the messages
 * that come back for each callback id.
 */
final class Page {
    private static final String URL = "file:///android_asset/www/index.html";

    private final ActivityController<MainActivity> app;
    private final ExposedJsApi api;
    private final int secret;
    private final Map<String, List<String>> messages = new HashMap<>();
    private int callbacks;

    private Page(ActivityController<MainActivity> app) throws Exception {
        this.app = app;
        WebView webView = app.get().findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageStarted(webView, URL, null);
        shadow.getWebViewClient().onPageFinished(webView, URL);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, URL, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        api = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** Starts the app as a new process would: the SDKs' and plugins' process-wide state is cleared first. */
    static Page start() throws Exception {
        clear(AliyunPushPlugin.class, null, "notificationCallback", "messageCallback");
        clear(CloudPushService.class, PushServiceFactory.getCloudPushService(), "appKey", "appSecret", "prefs", "deviceId");
        clear(PhoneNumberAuthHelper.class, null, "instance");
        clear(Wechat.class, null, "wxAPI", "appId");
        return open();
    }

    /** Opens the app again in the same process, whose state stays. */
    static Page open() throws Exception {
        return new Page(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Closes the app's activity, as the back key does; the process lives on. */
    void close() {
        app.pause().stop().destroy();
    }

    private static void clear(Class<?> type, Object target, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, null);
        }
    }

    /** cordova.exec(service, action, args): returns the callback id. */
    String exec(String service, String action, Object... args) throws Exception {
        String id = service + (++callbacks);
        collect(api.exec(secret, service, action, id, new JSONArray(Arrays.asList(args)).toString()));
        return id;
    }

    /**
     * The messages for a callback so far, after the main looper's work, each as
     * "&lt;S|F&gt;&lt;keepCallback&gt;&lt;status&gt; &lt;payload&gt;", e.g. "S01 shello".
     */
    List<String> results(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        collect(api.retrieveJsMessages(secret, false));
        return messages.getOrDefault(id, new ArrayList<>());
    }

    /** Waits, a bounded time, until a callback has count messages: work on Cordova's thread pool comes late. */
    List<String> await(String id, int count, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; results(id).size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return results(id);
    }

    /** The first message for a callback, or null if none came in two seconds. */
    String await(String id) throws Exception {
        List<String> results = await(id, 1, 2000);
        return results.isEmpty() ? null : results.get(0);
    }

    /** The JSON object in a message's payload, sent as JSON or as a string. */
    static JSONObject json(String message) throws Exception {
        return new JSONObject(message.substring(message.indexOf('{')));
    }

    private void collect(String encoded) {
        for (int at = 0; encoded != null && at < encoded.length() && encoded.charAt(at) != '*'; ) {
            int space = encoded.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, end);
            at = end;
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
                String[] parts = message.split(" ", 3);
                messages.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(parts[0] + " " + parts[2]);
            }
        }
    }
}
