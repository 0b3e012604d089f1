package com.alibaba.sdk.android.push.huawei;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Aliyun push SDK's Huawei vendor channel, another company's push service that is
 * not rebuilt here: it only logs that it was asked.
 */
public class HuaWeiRegister {
    public static void register(Application application) {
        Log.i("HuaWeiRegister", "asked to register Huawei push for " + application.getPackageName());
    }
}
