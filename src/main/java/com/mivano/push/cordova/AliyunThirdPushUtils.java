package com.mivano.push.cordova;

import android.app.Application;

import com.alibaba.sdk.android.push.HonorRegister;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.GcmRegister;
import com.alibaba.sdk.android.push.register.MeizuRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;

/**
 * Aliyun Channel Push Integration Tool Class
 * Registers the vendor push channels
 */
public class AliyunThirdPushUtils {

    /*** Register Huawei push
     * @param application Application instance */
    public static void registerHuaweiPush(Application application) {
        // Static pass-throughs with no state. Each call forwards its arguments unchanged, so null
        // or empty credentials, repeated calls and failures are left to the register class.
        HuaWeiRegister.register(application);
    }

    /*** Register Mi Push
     * @param application Application instance
     * @param accessId Mi Push AppId
     * @param accessKey Mi Push AppKey */
    public static void registerXiaoMiPush(Application application, String accessId, String accessKey) {
        // accessId comes before accessKey. Both are Strings, so swapped arguments compile without
        // warning.
        MiPushRegister.register(application, accessId, accessKey);
    }

    /*** Register VIVO push
     * @param application Application instance */
    public static void registerVivoPush(Application application) {
        VivoRegister.register(application);
    }

    /*** Register Oppo push
     * @param application Application instance
     * @param appKey Oppo push AppKey
     * @param appSecret Oppo push AppSecret */
    public static void registerOppoPush(Application application, String appKey, String appSecret) {
        // appKey comes before appSecret. A swap compiles without warning.
        OppoRegister.register(application, appKey, appSecret);
    }

    /*** Register Meizu push
     * @param application Application instance
     * @param appId Meizu Push AppId
     * @param appKey Meizu Push AppKey */
    public static void registerMeizuPush(Application application, String appId, String appKey) {
        // appId comes before appKey. A swap compiles without warning.
        MeizuRegister.register(application, appId, appKey);
    }

    /*** Register google cloud messaging Push
     * @param application Application instance
     * @param senderId fcm The push SenderID, the GCM project number corresponding to FCM console-> Settings-> cloudmessaging.
     * @param applicationId fcm Push ApplicationID, the App package names given to FCM console-> Setting-> General.
     * @param projectId fcm. The push project ID corresponds to FCM console-> Setting-> General-> ProjectID.
     * @param apiKey fcm push ApiKey, which corresponds to FCM console-> Setting-> General-> WebAPI key.*/
    public static void registerGCM(Application application, String senderId, String applicationId, String projectId, String apiKey) {
        // The four Strings must keep the order senderId, applicationId, projectId, apiKey. A
        // swapped pair compiles without warning.
        GcmRegister.register(application, senderId, applicationId, projectId, apiKey);
    }
    /**
     * Register honor push
     * @param application Application instance
     */
    public static void registerHonorPush(Application application){
        HonorRegister.register(application);
    }
}
