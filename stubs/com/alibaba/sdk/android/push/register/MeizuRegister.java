package com.alibaba.sdk.android.push.register;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Aliyun push SDK's Meizu vendor channel, another company's push service that is
 * not rebuilt here: it only logs that it was asked.
 */
public class MeizuRegister {
    public static void register(Application application, String appId, String appKey) {
        Log.i("MeizuRegister", "asked to register Meizu push for " + application.getPackageName() + ", app id " + appId);
    }
}
