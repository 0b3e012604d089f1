/*
 * Checks where WeChat's return lands: each entry activity is started with a VIEW intent whose
 * scheme is the placeholder app id as written in the project, and the activity it starts next is
 * inspected. Without a saved app id the return is passed to MainActivity in the app's own package;
 * after the Wechat plugin has handled an action, the entry activity starts nothing.
 */
package cn.com.elrilix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import cn.com.elrilix.www.wxapi.WXEntryActivity;
import cn.com.elrilix.www.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** WeChat's return to the app, through the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent wechatReturnsTo(Class<? extends Activity> entry) {
        // The scheme string is used exactly as it stands in the project.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("YOUR_WECHAT_APP_ID://pay")).setClass(app, entry);
        Robolectric.buildActivity(entry, back).setup();
        // Null when the entry activity started no other activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withNoAppIdSavedWechatsReturnOpensTheMainActivity() throws Exception {
        // Page.start clears the Wechat plugin's wxAPI and appId statics, so no app id is left from
        // another test.
        Page.start();
        for (Class<? extends Activity> entry : Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Intent opened = wechatReturnsTo(entry);
            assertEquals(app.getPackageName(), opened.getPackage());
            // The intent names only the package, so it is resolved to show that MainActivity is
            // what it opens.
            assertEquals(MainActivity.class.getName(),
                    app.getPackageManager().resolveActivity(opened, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
    }

    @Test
    public void withTheAppIdSavedWechatsReturnGoesToTheSdk() throws Exception {
        Page page = Page.start();
        // The n marks a number payload, here 0.
        assertEquals("S01 n0", page.await(page.exec("Wechat", "isWXAppInstalled")));
        // Null shows the return went to the SDK instead of opening an activity.
        assertNull(wechatReturnsTo(WXEntryActivity.class));
    }
}
