/*
 * Exercises the push plugin, its broadcast receiver and the vendor-click activity against
 * CloudPushService, whose records live in the app's SharedPreferences. Events reach JavaScript
 * only through listeners registered by onNotification and onMessage, whose callbacks stay open
 * (the 1 in S11), and each listener's first message after any cached event is an S11 OK. A click
 * that finds no listener is cached under pending_notification_event in push_events and handed to
 * the next listener, across restarts and closed pages. Other tests cover registration with the
 * manufacturer's channel or FCM, the account, tag, alias, channel and badge records, and failures
 * before registration or with bad keys.
 */
package cn.com.elrilix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.mivano.push.cordova.AliyunPopupActivity;
import com.mivano.push.cordova.AliyunPushPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;

/** AliyunPushPlugin, PushMessageReceiver and AliyunPopupActivity, through the app's start and Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The application whose preferences, notification manager and broadcasts the tests inspect and
     * drive.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    @Before
    public void start() throws Exception {
        page = Page.start();
    }

    /**
     * Runs one plugin action and returns its first message within two seconds, or null if none
     * came.
     */
    private String push(String action, Object... args) throws Exception {
        return page.await(page.exec("AliyunPushPlugin", action, args));
    }

    private String initPush() throws Exception {
        return push("initPush", "key", "secret");
    }

    /**
     * The preferences where a notification event is cached while no JavaScript listener exists.
     */
    private SharedPreferences events() {
        return app.getSharedPreferences("push_events", Context.MODE_PRIVATE);
    }

    @Test
    public void startMakesTheChannelAndOnNotificationHandsOnTheCachedEvent() throws Exception {
        // Committed before the app starts again, so the start finds the cached click.
        events().edit().putString("pending_notification_event", "{\"type\":\"notificationOpened\",\"title\":\"T\"}").commit();
        // Starting again clears SDK statics and makes the plugin look for the cached event.
        page = Page.start();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(AliyunPushPlugin.CHANNEL_ID).getImportance());

        String notifications = page.exec("AliyunPushPlugin", "onNotification");
        // Read without waiting: the cached event comes first, then the OK for the registration,
        // both with keepCallback 1.
        List<String> results = page.results(notifications);
        assertTrue(results.get(0), results.get(0).startsWith("S11 "));
        assertEquals("T", Page.json(results.get(0)).getString("title"));
        assertEquals("S11 sOK", results.get(1));
        // Once handed on, the event is removed from the cache, so a later start cannot deliver it
        // twice.
        assertFalse(events().contains("pending_notification_event"));
        // The start's own wait for a listener finds the event handed on already and sends no copy.
        assertEquals(2, page.await(notifications, 3, 1000).size());
    }

    @Test
    public void aClosedPagesListenerIsDroppedSoTheNextPageGetsTheCachedClick() throws Exception {
        // This listener belongs to a page that is closed next; its callback must not swallow the
        // cached event.
        page.exec("AliyunPushPlugin", "onNotification");
        page.close();
        events().edit().putString("pending_notification_event", "{\"title\":\"C\"}").commit();
        page = Page.open();
        // Up to three messages are awaited for one second, yet only two arrive: the cached event
        // and the OK.
        List<String> results = page.await(page.exec("AliyunPushPlugin", "onNotification"), 3, 1000);
        assertEquals(2, results.size());
        assertEquals("C", Page.json(results.get(0)).getString("title"));
    }

    @Test
    public void aRestartHandsTheCachedEventToTheListenerAlreadyRegistered() throws Exception {
        // The listener is registered before the event is cached, so the restart must hand the
        // event to this existing callback.
        String notifications = page.exec("AliyunPushPlugin", "onNotification");
        events().edit().putString("pending_notification_event", "{\"title\":\"R\"}").commit();
        // A second MainActivity in the same process, without a new Page, stands for the app's
        // restart.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Index 1 because the listener's OK came first, when it registered.
        assertEquals("R", Page.json(page.results(notifications).get(1)).getString("title"));
        assertFalse(events().contains("pending_notification_event"));
    }

    @Test
    public void initPushRegistersThenTheManufacturersChannelOrFcm() throws Exception {
        // Xiaomi selects a manufacturer channel; the device id has 32 characters, a random UUID's
        // 36 minus its 4 dashes.
        ShadowBuild.setManufacturer("Xiaomi");
        JSONObject done = Page.json(initPush());
        assertEquals(200, done.getInt("code"));
        assertEquals("All push services initialized successfully", done.getString("message"));
        assertEquals(32, done.getString("deviceId").length());

        // No channel exists for this manufacturer, so the answer is F09 with the name lowercased,
        // yet registration already succeeded and CloudPushService reuses the id it kept in
        // preferences.
        ShadowBuild.setManufacturer("Nokia");
        String failed = initPush();
        assertTrue(failed, failed.startsWith("F09 "));
        assertEquals("OEM_PUSH_FAILED", Page.json(failed).getString("code"));
        assertEquals("OEM push failed: No push SDK registered for manufacturer: nokia", Page.json(failed).getString("message"));
        assertEquals(done.getString("deviceId"), Page.json(failed).getString("deviceId"));

        // A third argument asking for FCM only skips the manufacturer's channel.
        String fcm = push("initPush", "key", "secret", new JSONObject().put("useFcmOnly", true));
        assertEquals("FCM push initialized successfully", Page.json(fcm).getString("message"));
    }

    @Test
    public void getDeviceIdIsTheRegisteredId() throws Exception {
        // Before initPush, CloudPushService has no device id, so the plugin fails rather than
        // answering null.
        assertEquals("F09 sDevice ID not available", push("getDeviceId"));
        String deviceId = Page.json(initPush()).getString("deviceId");
        assertEquals("S01 s" + deviceId, push("getDeviceId"));
    }

    @Test
    public void bindAndUnbindAccount() throws Exception {
        initPush();
        assertEquals("S01 salice", push("bindAccount", "alice"));
        assertEquals("S01 salice", push("unbindAccount"));
    }

    @Test
    public void bindUnbindAndListTags() throws Exception {
        initPush();
        // Tags are sent as b, a; CloudPushService keeps them in a TreeSet, so the answer is
        // sorted: a,b. Unbinding a leaves b, and listing adds an empty array and answers the set
        // as kept.
        assertEquals("S01 sa,b", push("bindTag", new JSONArray().put("b").put("a")));
        assertEquals("S01 sb", push("unbindTag", new JSONArray().put("a")));
        assertEquals("S01 sb", push("listTags"));
    }

    @Test
    public void addRemoveAndListAliases() throws Exception {
        initPush();
        // Adding x then y answers x,y; removing x leaves y.
        push("addAlias", "x");
        assertEquals("S01 sx,y", push("addAlias", "y"));
        assertEquals("S01 sy", push("removeAlias", "x"));
        assertEquals("S01 sy", push("listAliases"));
    }

    @Test
    public void turnPushOffAndOn() throws Exception {
        initPush();
        // Each answer is the channel state just stored; checking reads it back, with on as the
        // default before any change.
        assertEquals("S01 soff", push("turnOffPush"));
        assertEquals("S01 soff", push("checkPushChannelStatus"));
        assertEquals("S01 son", push("turnOnPush"));
        assertEquals("S01 son", push("checkPushChannelStatus"));
    }

    @Test
    public void setLogLevelAndBadgeNum() throws Exception {
        // setBadgeNum sends no message back, which is why results is empty, but its count is
        // written to CloudPushService's preferences.
        assertEquals("S01 sOK", push("setLogLevel", 2));
        assertEquals(Arrays.asList(), page.results(page.exec("AliyunPushPlugin", "setBadgeNum", 5)));
        assertEquals(5, app.getSharedPreferences("cloud_push_service", Context.MODE_PRIVATE).getInt("badge", 0));
    }

    @Test
    public void checkNotificationPermissionsReportsChannelDeviceAndVendor() throws Exception {
        // An HONOR device is reported under the huawei vendor block; the floating-window check
        // answers false.
        ShadowBuild.setManufacturer("HONOR");
        JSONObject facts = Page.json(push("checkNotificationPermissions"));
        assertTrue(facts.getBoolean("notificationsEnabled"));
        assertTrue(facts.getBoolean("channelEnabled"));
        assertTrue(facts.getBoolean("headsUpEnabled"));
        assertFalse(facts.getBoolean("floatWindowEnabled"));
        assertEquals("HONOR", facts.getString("manufacturer"));
        assertEquals(35, facts.getInt("sdkInt"));
        assertEquals("huawei", facts.getJSONObject("vendorSpecific").getString("vendor"));
    }

    /**
     * Extras come in key, value pairs; the package restriction sends the broadcast only to this
     * app's receiver.
     */
    private void deliver(String action, String... extras) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
    }

    @Test
    public void theReceiverHandsEveryDeliveryToTheListeners() throws Exception {
        String notifications = page.exec("AliyunPushPlugin", "onNotification");
        String messages = page.exec("AliyunPushPlugin", "onMessage");
        // Five notification broadcasts and one message: five events plus the listener's OK make
        // six on the notifications callback.
        deliver(MessageReceiver.ACTION_NOTIFICATION, "title", "T", "extraMap", "{\"k\":\"v\"}");
        deliver(MessageReceiver.ACTION_MESSAGE, "messageId", "m1", "title", "T", "content", "C");
        deliver(MessageReceiver.ACTION_NOTIFICATION_OPENED, "title", "T", "extraMap", "{\"k\":\"v\"}");
        deliver(MessageReceiver.ACTION_NOTIFICATION_CLICKED_WITH_NO_ACTION, "title", "T", "extraMap", "x");
        deliver(MessageReceiver.ACTION_NOTIFICATION_RECEIVED_IN_APP, "title", "T", "openUrl", "u");
        deliver(MessageReceiver.ACTION_NOTIFICATION_REMOVED, "messageId", "m2");

        List<String> events = page.results(notifications);
        assertEquals(6, events.size());
        // A JSON extraMap is parsed into an extras object; a non-JSON one, as in the fourth event,
        // is passed on as the raw extraMap string.
        assertEquals("v", Page.json(events.get(1)).getJSONObject("extras").getString("k"));
        assertEquals("v", Page.json(events.get(2)).getJSONObject("extras").getString("k"));
        assertEquals("x", Page.json(events.get(3)).getString("extraMap"));
        assertEquals("u", Page.json(events.get(4)).getString("openUrl"));
        assertEquals("m2", Page.json(events.get(5)).getString("messageId"));
        JSONObject message = Page.json(page.results(messages).get(0));
        assertEquals("m1", message.getString("messageId"));
        assertEquals("C", message.getString("content"));
        // A click handed on to the listener is not kept for the next start.
        assertFalse(events().contains("pending_notification_event"));
    }

    @Test
    public void aVendorClickOpensMainActivityAndReachesTheListener() throws Exception {
        // The listener exists first, so the click should reach it rather than the cache.
        String notifications = page.exec("AliyunPushPlugin", "onNotification");
        // The payload is a JSON array; the click copies its ext.class_id and type, and the
        // targetPage extra, onto the MainActivity intent as string extras.
        Intent click = new Intent(app, AliyunPopupActivity.class).putExtra("title", "T").putExtra("targetPage", "/chat")
                .putExtra("payload", "[{\"ext\":{\"class_id\":3},\"type\":\"t\"}]");
        // The popup activity finishes itself as soon as it has handled the click.
        assertTrue(Robolectric.buildActivity(AliyunPopupActivity.class, click).setup().get().isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/chat", main.getStringExtra("targetPage"));
        assertEquals("3", main.getStringExtra("class_id"));
        assertEquals("t", main.getStringExtra("type"));
        // Index 1 because the listener's OK came first.
        JSONObject event = Page.json(page.results(notifications).get(1));
        assertEquals("/chat", event.getString("targetPage"));
        assertFalse(events().contains("pending_notification_event"));

        // Without a payload the click comes through the SDK's onSysNoticeOpened.
        click = new Intent(app, AliyunPopupActivity.class).putExtra("title", "N").putExtra("url", "/news");
        assertTrue(Robolectric.buildActivity(AliyunPopupActivity.class, click).setup().get().isFinishing());
        assertEquals("/news", shadowOf(app).getNextStartedActivity().getStringExtra("targetPage"));
        // The second click's event lands at index 2; afterwards nothing more was started, so each
        // click opens MainActivity once.
        assertEquals("N", Page.json(page.results(notifications).get(2)).getString("title"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void actionsBeforeRegisterAndBadInitFail() throws Exception {
        // Before registration CloudPushService reports NOT_REGISTERED, which the plugin turns into
        // this failure text.
        assertEquals("F09 sBind tag failed: register the device first", push("bindTag", new JSONArray().put("a")));
        // An empty app key is refused by CloudPushService's register with INVALID_APP_KEY.
        assertEquals("INVALID_APP_KEY", Page.json(push("initPush", "", "secret")).getString("code"));
        // With no arguments the plugin itself fails with a generic error.
        assertTrue(push("initPush").startsWith("F09 sError: "));
    }
}
