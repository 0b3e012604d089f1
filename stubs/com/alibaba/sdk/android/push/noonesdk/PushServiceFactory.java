package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

/**
 * Replacement of the Aliyun push SDK (not served by any reachable registry): keeps the app's key
 * pair and hands out the one push service of the process.
 */
public class PushServiceFactory {
    private static final CloudPushService SERVICE = new CloudPushService();

    public static void init(Context context, String appKey, String appSecret) {
        SERVICE.init(appKey, appSecret);
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
