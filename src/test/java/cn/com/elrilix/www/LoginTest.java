/*
 * Drives the CyreLia plugin's login actions through a started app, with Robolectric's
 * TelephonyManager shadow as the SIM: a ready SIM lets the auth SDK answer 600000, an absent one
 * makes it answer 600008. setAuthSDKInfo comes first in the token and accelerate tests, because
 * accelerateLoginPage fails before it. Assertions compare exact bridge messages, whose prefix
 * carries Cordova's status: S01 is OK, F07 INVALID_ACTION, F08 JSON_EXCEPTION and F09 ERROR.
 * Payloads prefixed with s are strings.
 */
package cn.com.elrilix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.List;

/** The CyreLia plugin, through the app's start and Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Page page;
    private ShadowTelephonyManager sim;

    @Before
    public void start() throws Exception {
        page = Page.start();
        // Taken after Page.start so the shadow belongs to the application this test's app runs in.
        sim = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        // The accelerate test shows this operator code reported as CUCC; the name is what the
        // carrier-name action falls back to.
        sim.setSimOperator("46001");
        sim.setSimOperatorName("Some Carrier");
    }

    private String setAuthSDKInfo() throws Exception {
        // The secret and an options object are the two arguments; the missing-argument test sends
        // the secret alone.
        return page.exec("CyreLia", "setAuthSDKInfo", "secret", new JSONObject().put("sloganText", "Hi"));
    }

    @Test
    public void setAuthSDKInfoAnswersTheTokenOrTheFailureThroughSuccess() throws Exception {
        JSONObject token = Page.json(page.await(setAuthSDKInfo()));
        assertEquals("600000", token.getString("code"));
        // Only the token's length is checked, 36 characters, since its value is not fixed.
        assertEquals(36, token.getString("token").length());

        // With the SIM absent the failure code 600008 still arrives as S01, through the success
        // callback rather than as an F message.
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        String failed = page.await(setAuthSDKInfo());
        assertTrue(failed, failed.startsWith("S01 "));
        assertEquals("600008", Page.json(failed).getString("code"));
    }

    @Test
    public void getLoginTokenIsAnsweredThroughTheLogLine() throws Exception {
        page.await(setAuthSDKInfo());
        // The 3000 argument is passed through to the token request; the answer is read from the
        // plugin's log-style message.
        String line = page.await(page.exec("CyreLia", "getLoginToken", 3000));
        // The SDK's debug line on the environment comes first and is passed over.
        assertTrue(line, line.startsWith("S01 sInfo:CT_acallback getLoginToken result: {\"code\":\"600000\",\"token\":"));
    }

    @Test
    public void checkEnvironmentUsesItsSecretAndIsAnsweredThroughTheInfoLine() throws Exception {
        String available = page.await(page.exec("CyreLia", "checkEnvironment", "secret"));
        assertTrue(available, available.startsWith("S01 sInfo:checkEnvAvailable result: {\"code\":\"600000\""));
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        String unavailable = page.await(page.exec("CyreLia", "checkEnvironment", "secret"));
        assertTrue(unavailable, unavailable.startsWith("S01 sInfo:checkEnvAvailable result: {\"code\":\"600008\""));
    }

    @Test
    public void accelerateLoginPageAnswersTheCarrierOrFails() throws Exception {
        // Before setAuthSDKInfo the request fails with Cordova's ERROR status, the carrier name
        // and code 600008 in one string.
        assertTrue(page.await(page.exec("CyreLia", "accelerateLoginPage", 3000))
                .startsWith("F09 sAccelerate failed: CUCC, {\"code\":\"600008\""));
        page.await(setAuthSDKInfo());
        assertEquals("S01 sCUCC", page.await(page.exec("CyreLia", "accelerateLoginPage", 3000)));
    }

    @Test
    public void cancelLoginEndsAPendingTokenRequestWithoutAnAnswer() throws Exception {
        String login = setAuthSDKInfo();
        // Issued while the token request started by setAuthSDKInfo is still pending; that
        // request's id is deliberately not awaited.
        String cancel = page.exec("CyreLia", "cancelLogin");
        assertEquals("S01 sLogin Cancelled", page.await(cancel));
        // The pending token request ended with 700000, which CyreLia sends nowhere.
        assertEquals(Arrays.asList(), page.results(login));
    }

    @Test
    public void getCurrentCarrierNameNamesTheSimsCarrier() throws Exception {
        // This operator code maps to CTCC; the next one matches no known carrier, so the SIM's
        // operator name set in start is answered.
        sim.setSimOperator("46011");
        assertEquals("S01 sCTCC", page.await(page.exec("CyreLia", "getCurrentCarrierName")));
        sim.setSimOperator("23415");
        assertEquals("S01 sSome Carrier", page.await(page.exec("CyreLia", "getCurrentCarrierName")));
    }

    @Test
    public void iosOnlyActionsAreNotSupportedAndUnknownOnesAreRefused() throws Exception {
        for (String action : new String[]{"isChinaMobile", "isChinaTelecom", "getUniqueID", "simSupportedIsOK"}) {
            // Each of these actions answers success with the same string rather than failing.
            assertEquals("S01 snot supported on android", page.await(page.exec("CyreLia", action)));
        }
        // An unknown action gets F07, Cordova's INVALID_ACTION status.
        assertEquals("F07 sInvalid action", page.await(page.exec("CyreLia", "login")));
    }

    @Test
    public void aMissingArgumentIsAJsonError() throws Exception {
        // Read without waiting: the JSON error is already among the messages once exec returns,
        // and it is the only one.
        List<String> results = page.results(page.exec("CyreLia", "setAuthSDKInfo", "secret"));
        assertEquals(Arrays.asList("F08 sJSON error"), results);
    }
}
