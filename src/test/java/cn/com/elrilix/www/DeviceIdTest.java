/*
 * Checks OaidPlugin's getOaid and getAndroidId through a freshly started app and Cordova's bridge,
 * with the values it reports planted in Robolectric's settings store. getOaid is tried with an
 * oaid setting present, with a second call made while the first is still open, and with no setting
 * at all, where it retries before answering. getAndroidId is checked for its length rule. Every
 * test starts from Page.start, so plugin and SDK statics left by another test are cleared first.
 */
package cn.com.elrilix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** OaidPlugin, through the app's start and Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    /**
     * Resolver used to write the Settings.Global and Settings.Secure values whose contents come
     * back in the plugin's answers.
     */
    private final ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
    private Page page;

    @Before
    public void start() throws Exception {
        // A new Page per test, so an oaid request still pending from another test cannot trigger
        // the in-progress refusal here.
        page = Page.start();
    }

    @Test
    public void getOaidAnswersTheDevicesOaidAndRefusesASecondCallMeanwhile() throws Exception {
        Settings.Global.putString(settings, "oaid", "abc");
        // Not awaited, so this request is still in progress when the second call arrives; its
        // callback id is kept to read its answer later.
        String first = page.exec("OaidPlugin", "getOaid");
        // The second call is answered at once with the refusal. Page.json parses from the first
        // '{', so it reads the payload whether it was sent as JSON or as a string.
        String second = page.await(page.exec("OaidPlugin", "getOaid"));
        assertEquals("OAID获取正在进行中，请稍后重试", Page.json(second).getString("message"));

        // Waits up to five seconds for one message, since the answer comes from Cordova's thread
        // pool rather than from exec itself.
        JSONObject oaid = Page.json(page.await(first, 1, 5000).get(0));
        assertTrue(oaid.getBoolean("success"));
        assertEquals("oaid", oaid.getString("type"));
        assertEquals("abc", oaid.getString("value"));
        assertEquals("abc", oaid.getString("oaid"));
        // The digest field is compared with a fixed upper-case hex string expected for the value
        // abc.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", oaid.getString("oaidMd5"));
        assertTrue(oaid.getBoolean("support"));
    }

    @Test
    public void getOaidWithoutAnOaidRetriesThenAnswersEmpty() throws Exception {
        // No oaid setting is written, so elapsed time is measured to show that the plugin retries:
        // at least 2.5 seconds pass before it answers, which is why the wait bound is raised to
        // eight seconds.
        long started = System.currentTimeMillis();
        JSONObject oaid = Page.json(page.await(page.exec("OaidPlugin", "getOaid"), 1, 8000).get(0));
        assertTrue(System.currentTimeMillis() - started >= 2500);
        assertTrue(oaid.getBoolean("success"));
        // A missing oaid is still a success, with empty strings and support false instead of a
        // failure.
        assertEquals("", oaid.getString("oaid"));
        assertEquals("", oaid.getString("oaidMd5"));
        assertFalse(oaid.getBoolean("support"));
    }

    @Test
    public void getAndroidIdAnswersOnlyASixteenCharacterId() throws Exception {
        Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // S01 means success, keepCallback 0 and Cordova's OK status. A 16-character id is passed
        // through; the 4-character "0123" is answered as an empty id, still with success true.
        assertEquals("S01 {\"success\":true,\"android_id\":\"0123456789abcdef\"}", page.await(page.exec("OaidPlugin", "getAndroidId")));
        Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, "0123");
        assertEquals("S01 {\"success\":true,\"android_id\":\"\"}", page.await(page.exec("OaidPlugin", "getAndroidId")));
    }
}
