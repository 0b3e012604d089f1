package com.alibaba.sdk.android.push.register;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Aliyun push SDK's OPPO vendor channel, another company's push service that is
 * not rebuilt here: it only logs that it was asked.
 */
public class OppoRegister {
    public static void register(Application application, String appKey, String appSecret) {
        Log.i("OppoRegister", "asked to register OPPO push for " + application.getPackageName() + ", app key " + appKey);
    }
}
