/*
 * Bridges Cordova JavaScript calls to the PhoneNumberAuthHelper SDK for one-tap phone login.
 * execute maps each action name to a private method. setAuthSDKInfo builds the token listener,
 * sets the key and the auth page UI, and then requests a token. The other methods fetch the helper
 * again and make one SDK call each. mPhoneNumberAuthHelper and mTokenResultListener are shared by
 * all methods, and the helper is fetched with a null listener until setAuthSDKInfo has run.
 * Replies come from the token listener, the pre-login listener, or only from SDK log lines matched
 * by useLoggerForContext.
 */
package com.CyreLia;

import android.graphics.Color;
import android.util.Log;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PnsLoggerHandler;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyreLia extends CordovaPlugin {
    private static final String TAG = "CyreLia";
    /**
     * Shared by every action and reassigned from PhoneNumberAuthHelper.getInstance on each call
     * that touches the SDK.
     */
    private PhoneNumberAuthHelper mPhoneNumberAuthHelper;
    /**
     * Set only by setAuthSDKInfo and bound to that call's CallbackContext, so token results from
     * later getLoginToken actions are reported to that earlier callback.
     */
    private TokenResultListener mTokenResultListener;

    /**
     * Argument positions are fixed per action: setAuthSDKInfo takes a key string and a language
     * object, getLoginToken and accelerateLoginPage take an int timeout, and checkEnvironment
     * takes a key string. A missing or mistyped argument makes args throw JSONException, which
     * propagates to Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "setAuthSDKInfo":
                String authSDKInfo = args.getString(0);
                JSONObject languageInfo = args.getJSONObject(1);
                setAuthSDKInfo(authSDKInfo, languageInfo.toString(), callbackContext);
                return true;
            case "getLoginToken":
                int timeout = args.getInt(0);
                getLoginToken(timeout, callbackContext);
                return true;
            case "isChinaMobile":
                isChinaMobile(callbackContext);
                return true;
            case "isChinaTelecom":
                isChinaTelecom(callbackContext);
                return true;
            case "cancelLogin":
                cancelLogin(callbackContext);
                return true;
            case "checkEnvironment":
                checkEnvironment(args.getString(0), callbackContext);
                return true;
            case "getCurrentCarrierName":
                getCurrentCarrierName(callbackContext);
                return true;
            case "accelerateLoginPage":
                int accelerateTimeout = args.getInt(0);
                accelerateLoginPage(accelerateTimeout, callbackContext);
                return true;
            case "getUniqueID":
                // Android doesn't have an equivalent to iOS's getUniqueID
                getUniqueID(callbackContext);
                return true;
            case "simSupportedIsOK":
                // Android doesn't need this method as it's iOS specific
                simSupportedIsOK(callbackContext);
                return true;
            // Returning false tells Cordova the action is unknown, so the JavaScript side gets an
            // invalid-action error.
            default:
                return false;
        }
    }

    private void setAuthSDKInfo(String authSDKInfo, String languageInfo, final CallbackContext callbackContext) {
        JSONObject languageInfoParams;
        try {
            // The string comes from JSONObject.toString in execute and is parsed back here; a
            // parse failure ends the call before any SDK state changes.
            languageInfoParams = new JSONObject(languageInfo);
        } catch (JSONException e) {
            callbackContext.error("Invalid languageInfo JSON");
            return;
        }
        // The listener keeps this call's callbackContext. Cordova honours only the first success
        // or error on a context, so later token results sent to the same context are dropped.
        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    // Only result code 600000 is reported as success and closes the auth page; any
                    // other code arriving in onTokenSuccess sends no reply and leaves the page and
                    // listener in place.
                    if ("600000".equals(tokenRet.getCode())) {
                        callbackContext.success(s);
                        // The page is closed first and the listener detached after it, so no
                        // further token events reach this callback.
                        mPhoneNumberAuthHelper.quitLoginPage();
                        mPhoneNumberAuthHelper.setAuthListener(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "onTokenSuccess e" + e);
                    callbackContext.error("onTokenSuccess 出错了e=" + e);
                }
            }

            @Override
            public void onTokenFailed(String s) {
                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    String code = tokenRet.getCode();
                    // Every code except 700000 is passed to JavaScript as a success carrying the
                    // raw result JSON, so the web side must read the code to tell a failure from a
                    // token. Code 700000 gets no reply at all.
                    if (!"700000".equals(code)) {
                        Log.i(TAG, "一键登录失败切换到其他登录方式" + s);
                        callbackContext.success(s);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Log.i(TAG, "onTokenFailed 错误Exception" + exception);
                    callbackContext.error("onTokenFailed 出错了e=" + exception);
                }
                // Runs after the try/catch whatever the code, even after a parse exception, so any
                // failure closes the auth page and detaches the listener.
                mPhoneNumberAuthHelper.quitLoginPage();
                mPhoneNumberAuthHelper.setAuthListener(null);
            }

        };
        //获取认证管家实例
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(cordova.getActivity(), mTokenResultListener);
        mPhoneNumberAuthHelper.getReporter().setLoggerEnable(true);
        //设置秘钥
        mPhoneNumberAuthHelper.setAuthSDKInfo(authSDKInfo);
        // Each text falls back to a built-in default when its key is absent; for example,
        // languageInfo {"sloganText":"Hi"} yields slogan "Hi" with the default button and
        // switch-account texts.
        String sloganText = languageInfoParams.optString("sloganText", "本机号码可一键登录");
        String loginButtonText = languageInfoParams.optString("loginButtonText", "一键登录/注册");
        String switchAccText = languageInfoParams.optString("switchAccText", "返回到上一页");
        //设置授权页UI相关
        mPhoneNumberAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setWebViewStatusBarColor(Color.parseColor("#f5f2f0")) //WebView状态栏颜色
                .setNavHidden(true) // 是否隐藏授权页的导航栏  【true  隐藏，false  不隐藏】
                .setNavReturnHidden(true)   //  是否隐藏授权页导航栏的返回按钮 【默认不隐藏】
                .setWebNavColor(Color.parseColor("#FFC600"))   //协议页面导航栏颜色
                .setWebNavTextColor(Color.WHITE) //协议页面导航栏文字颜色
                .setLogoHidden(false) // 是否隐藏授权页的logo【true  隐藏，false  不隐藏】
                .setLogoImgPath("logo2") // 设置授权页面图片的本地路径
                .setLogoOffsetY(0) //设置授权页logo相对于导航栏下边缘的y偏移
                .setLogoWidth(88)//设置授权页logo宽度
                .setLogoHeight(88)//设置授权页logo的高度
                .setSloganText(sloganText) // 设置授权页的标语内容
                .setSloganTextColor(Color.parseColor("#0d0d0d")) // 设置授权页的标语文字颜色
                .setSloganTextSizeDp(14)
                .setNumberColor(Color.parseColor("#0d0d0d"))// 设置手机号码字体颜色
                .setNumberSize(22)// 设置手机号码字体大小
                .setLogBtnText(loginButtonText)// 设置登录按钮文字
                .setLogBtnTextColor(Color.parseColor("#ffffff"))// 设置登录按钮文字颜色
                .setLogBtnTextSize(16) // 设置登录按钮文字大小
                .setLogBtnBackgroundPath("one_phone_login_btn") // 设置登录按钮的图片，提供drawable目录下的资源名称。
                .setSwitchAccHidden(false) //是否隐藏切换账号按钮 【true  隐藏，false  不隐藏】
                .setSwitchAccText(switchAccText)
                .setSwitchAccTextColor(Color.parseColor("#9a9a9a"))
                .setSwitchAccTextSize(14)
                .setAppPrivacyOne("《用户协议》","https://www.company.example/privacy-cn/user-agreement.html")
                .setAppPrivacyTwo("《隐私政策、儿童隐私保护声明》","https://www.company.example/privacy-cn/privacyAndChildrenPolicy.html")
                .setPrivacyState(false) // 设置协议勾选框默认状态
                .setAuthPageActIn("in_activity", "out_activity")   //设置获取token唤起授权页动画
                .setAuthPageActOut("in_activity", "out_activity")   //设置销毁授权页动画
                .setProtocolShakePath("protocol_shake")   //协议一个本地化shake动画
                .setPrivacyTextSize(14) // 设置隐私协议文字大小
                .setPrivacyOneColor(Color.parseColor("#FFC600"))
                .setPrivacyTwoColor(Color.parseColor("#FFC600"))//隐私栏协议2名称颜色
                .setPrivacyOperatorColor(Color.parseColor("#FFC600"))
                .create());
        // Login starts right after configuration, so the setAuthSDKInfo action both initializes
        // the SDK and opens the auth flow; its callback receives the token result.
        getLoginToken(callbackContext);

    }

    /**
     * The result arrives through mTokenResultListener rather than a reply here. The environment
     * check runs before the token request, and the timeout is fixed at 5000.
     */
    private void getLoginToken(CallbackContext callbackContext) {
        //获取认证管家实例
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(cordova.getActivity(), mTokenResultListener);
        mPhoneNumberAuthHelper.checkEnvAvailable();
        mPhoneNumberAuthHelper.getLoginToken(cordova.getActivity(), 5000);

    }

    /**
     * Forwards SDK log lines to the callback. Info, warning, debug, verbose and monitor lines are
     * sent as success only when they contain checkKey, and error lines are always sent as error.
     * Because the first success or error completes a Cordova callback, only the first line
     * forwarded reaches JavaScript.
     */
    private void useLoggerForContext(PhoneNumberAuthHelper helper,final CallbackContext context, final String checkKey) {
        helper.getReporter().setLoggerHandler(new PnsLoggerHandler() {
            @Override
            public void info(String message) {
                // Every level except verbose is echoed to Logcat at error level under tag "xxffg",
                // whether or not the line matches checkKey.
                Log.e("xxffg","Info:"+message);
                if (null != context && message.contains(checkKey)) {
                    context.success("Info:" + message);
                }
            }

            @Override
            public void warning(String message) {
                Log.e("xxffg","Warning:"+message);
                if (null != context && message.contains(checkKey)) {
                    context.success("Warning:" + message);
                }
            }

            @Override
            public void error(String message) {
                Log.e("xxffg","Error:"+message);
                if (null != context) {
                    context.error("Error:" + message);
                }
            }

            @Override
            public void debug(String message) {
                Log.e("xxffg","Debug:"+message);
                if (null != context && message.contains(checkKey)) {
                    context.success("Debug:" + message);
                }
            }

            @Override
            public void verbose(String message) {
                // Verbose lines are not written to Logcat, unlike the other levels, but are still
                // matched against checkKey.
                if (null != context && message.contains(checkKey)) {
                    context.success("Verbose:" + message);
                }
            }

            @Override
            public void monitor(String message) {
                Log.e("xxffg","Monitor:"+message);
                if (null != context && message.contains(checkKey)) {
                    context.success("Monitor:" + message);
                }
            }
        });
    }



    private void setAuthSDKInfo2(String secretKey, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    initializePhoneNumberAuthHelper();
                    mPhoneNumberAuthHelper.setAuthSDKInfo(secretKey);
                    useLoggerForContext(mPhoneNumberAuthHelper,callbackContext,"getSdkConfig");

                } catch (Exception e) {
                    callbackContext.error("Error setting SDK Info: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Shared setup: refetches the helper with the current listener, which is null before
     * setAuthSDKInfo, and enables the reporter's logging that useLoggerForContext relies on.
     */
    private void initializePhoneNumberAuthHelper() {
        //获取认证管家实例
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(cordova.getActivity(), mTokenResultListener);
        mPhoneNumberAuthHelper.getReporter().setLoggerEnable(true);
    }
    /**
     * Replies come only from log lines containing "CT_acallback" or from any error line. The token
     * itself still goes to mTokenResultListener, whose callback belongs to the setAuthSDKInfo
     * call. The catch covers only exceptions thrown synchronously by these calls.
     */
    private void getLoginToken(int timeout, final CallbackContext callbackContext) {

        try {
            initializePhoneNumberAuthHelper();
            mPhoneNumberAuthHelper.getLoginToken(cordova.getActivity(), timeout);
            useLoggerForContext(mPhoneNumberAuthHelper,callbackContext,"CT_acallback");

        } catch (Exception e) {
            callbackContext.error("Error getting login token: " + e.getMessage());
        }
    }

    /**
     * The pre-login listener answers this call directly: success carries the vendor string, and
     * failure an error of the form "Accelerate failed: <vendor>, <ret>".
     */
    private void accelerateLoginPage(int timeout, final CallbackContext callbackContext) throws JSONException {
        initializePhoneNumberAuthHelper();
        mPhoneNumberAuthHelper.accelerateLoginPage(timeout, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(final String vendor) {
                callbackContext.success(vendor);
            }

            @Override
            public void onTokenFailed(final String vendor, final String ret) {
                callbackContext.error("Accelerate failed: " + vendor + ", " + ret);
            }
        });



    }

    /**
     * Success is reported as soon as quitLoginPage returns, whether or not an auth page was
     * showing.
     */
    private void cancelLogin(CallbackContext callbackContext) {
        try {
            initializePhoneNumberAuthHelper();
            mPhoneNumberAuthHelper.quitLoginPage();
            callbackContext.success("Login Cancelled");
        } catch (Exception e) {
            callbackContext.error("Failed to cancel login: " + e.getMessage());
        }
    }

    /**
     * The only reply comes through the logger: a line containing "checkEnvAvailable", or any error
     * line.
     */
    private void checkEnvironment(String secretKey, final CallbackContext callbackContext) throws JSONException {
        initializePhoneNumberAuthHelper();
        // The key is applied before the environment check because that check's log output is the
        // only reply.
        mPhoneNumberAuthHelper.setAuthSDKInfo(secretKey);
        mPhoneNumberAuthHelper.checkEnvAvailable();
        useLoggerForContext(mPhoneNumberAuthHelper,callbackContext,"checkEnvAvailable");

    }

    private void isChinaMobile(CallbackContext callbackContext) {
        // Not applicable on Android, but implemented for interface parity
        callbackContext.success("not supported on android");
    }

    private void isChinaTelecom(CallbackContext callbackContext) {
        // Not applicable on Android, but implemented for interface parity
        callbackContext.success("not supported on android");
    }

    /**
     * Sends the helper's carrier name string straight to JavaScript without setting an SDK key
     * first.
     */
    private void getCurrentCarrierName(CallbackContext callbackContext) {
        initializePhoneNumberAuthHelper();
        callbackContext.success(mPhoneNumberAuthHelper.getCurrentCarrierName());
    }

    private void simSupportedIsOK(CallbackContext callbackContext) {
        // Android doesn't need this method as it's iOS specific
        callbackContext.success("not supported on android");
    }

    private void getUniqueID(CallbackContext callbackContext) {
        // Android doesn't have an equivalent to iOS's getUniqueID
        callbackContext.success("not supported on android");
    }
}
