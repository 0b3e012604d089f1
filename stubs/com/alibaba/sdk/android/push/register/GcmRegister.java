package com.alibaba.sdk.android.push.register;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Aliyun push SDK's FCM vendor channel, another company's push service that is
 * not rebuilt here: it only logs that it was asked.
 */
public class GcmRegister {
    public static void register(Application application, String senderId, String applicationId, String projectId, String apiKey) {
        Log.i("GcmRegister", "asked to register FCM push for " + application.getPackageName() + ", sender id " + senderId);
    }
}
