package com.alibaba.sdk.android.push.register;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Aliyun push SDK's vivo vendor channel, another company's push service that is
 * not rebuilt here: it only logs that it was asked.
 */
public class VivoRegister {
    public static void register(Application application) {
        Log.i("VivoRegister", "asked to register vivo push for " + application.getPackageName());
    }
}
