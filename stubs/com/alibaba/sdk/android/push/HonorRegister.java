package com.alibaba.sdk.android.push;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Aliyun push SDK's Honor vendor channel, another company's push service that is
 * not rebuilt here: it only logs that it was asked.
 */
public class HonorRegister {
    public static void register(Application application) {
        Log.i("HonorRegister", "asked to register Honor push for " + application.getPackageName());
    }
}
