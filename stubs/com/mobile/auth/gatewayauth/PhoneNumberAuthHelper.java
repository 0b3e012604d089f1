package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the Aliyun phone-number auth SDK, a carrier sign-in service that is not rebuilt
 * here. It draws no auth page and asks no carrier: the environment counts as available when a
 * secret is set and the SIM is ready, and a token is a new random one. Every answer and log line
 * is posted to the main looper, so it comes after the call has returned: first a debug line on the
 * environment, then the result, a token result tagged CT_acallback.
 */
public class PhoneNumberAuthHelper {
    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_ENV_UNAVAILABLE = "600008";
    public static final String CODE_CANCELLED = "700000";

    private static PhoneNumberAuthHelper instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PnsReporter reporter = new PnsReporter();
    private Context context;
    private TokenResultListener listener;
    private String secret;
    /** The token request not yet answered, if any. */
    private Runnable pendingToken;

    /** One helper per process; each call hands it the listener given. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.context = context.getApplicationContext();
        instance.setAuthListener(listener);
        return instance;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public PnsReporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret;
    }

    /** The stand-in draws no auth page, so its look is taken and not kept. */
    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void checkEnvAvailable() {
        final JSONObject environment = environment();
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.debug("environment: " + environment.optString("msg"));
                reporter.info("checkEnvAvailable result: " + environment);
            }
        });
    }

    public void getLoginToken(Context context, int timeout) {
        final JSONObject environment = environment();
        pendingToken = new Runnable() {
            @Override
            public void run() {
                pendingToken = null;
                reporter.debug("environment: " + environment.optString("msg"));
                answerToken(isSuccess(environment) ? result(CODE_SUCCESS, "token", UUID.randomUUID().toString()) : environment);
            }
        };
        handler.post(pendingToken);
    }

    /** Ends a token request still pending with code 700000. */
    public void quitLoginPage() {
        if (pendingToken != null) {
            handler.removeCallbacks(pendingToken);
            pendingToken = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    answerToken(result(CODE_CANCELLED, "msg", "the login page was closed"));
                }
            });
        }
    }

    public void accelerateLoginPage(int timeout, final PreLoginResultListener preLoginListener) {
        final JSONObject environment = environment();
        final String vendor = getCurrentCarrierName();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isSuccess(environment)) {
                    preLoginListener.onTokenSuccess(vendor);
                } else {
                    preLoginListener.onTokenFailed(vendor, environment.toString());
                }
            }
        });
    }

    /** CMCC, CUCC or CTCC for the SIM operator codes of the three carriers, else the SIM operator's name. */
    public String getCurrentCarrierName() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        String operator = telephony.getSimOperator();
        if (Arrays.asList("46000", "46002", "46004", "46007", "46008").contains(operator)) {
            return "CMCC";
        }
        if (Arrays.asList("46001", "46006", "46009").contains(operator)) {
            return "CUCC";
        }
        if (Arrays.asList("46003", "46005", "46011").contains(operator)) {
            return "CTCC";
        }
        return telephony.getSimOperatorName();
    }

    /** Logs the result and hands it to the listener: a success with code 600000, else a failure. */
    private void answerToken(JSONObject ret) {
        reporter.info("CT_acallback getLoginToken result: " + ret);
        if (listener == null) {
            return;
        }
        if (isSuccess(ret)) {
            listener.onTokenSuccess(ret.toString());
        } else {
            listener.onTokenFailed(ret.toString());
        }
    }

    private static boolean isSuccess(JSONObject result) {
        return CODE_SUCCESS.equals(result.optString("code"));
    }

    /** Code 600000 when a secret is set and the SIM is ready, else 600008 and the reason. */
    private JSONObject environment() {
        if (secret == null || secret.isEmpty()) {
            return result(CODE_ENV_UNAVAILABLE, "msg", "no secret set with setAuthSDKInfo");
        }
        if (context.getSystemService(TelephonyManager.class).getSimState() != TelephonyManager.SIM_STATE_READY) {
            return result(CODE_ENV_UNAVAILABLE, "msg", "the SIM is not ready");
        }
        return result(CODE_SUCCESS, "msg", "the environment is available");
    }

    private static JSONObject result(String code, String key, String value) {
        try {
            return new JSONObject().put("code", code).put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
