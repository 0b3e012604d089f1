package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Replacement of the Aliyun push SDK (not served by any reachable registry). The service's
 * records (device id, account, tags, aliases, channel state, badge) are kept on the device itself,
 * in the app's SharedPreferences, and every answer is computed from them.
 */
public class CloudPushService {
    public static final int DEVICE_TARGET = 1;
    private static final String PREFS_NAME = "cloud_push_service";

    private String appKey;
    private String appSecret;
    /** Null until register has succeeded. */
    private SharedPreferences prefs;
    private String deviceId;

    public void init(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /** The device id is made once and kept, so later starts register under the same id. */
    public void register(Context context, CommonCallback callback) {
        if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            callback.onFailed("INVALID_APP_KEY", "PushServiceFactory.init needs an app key and an app secret");
            return;
        }
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("deviceId", deviceId).apply();
        }
        callback.onSuccess(deviceId);
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** The replacement writes no log of its own, so the level is taken and not kept. */
    public void setLogLevel(int logLevel) {
    }

    public void setBadgeNum(Context context, int badgeNum) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("badge", badgeNum).apply();
    }

    public void bindAccount(String account, CommonCallback callback) {
        if (isRegistered(callback)) {
            prefs.edit().putString("account", account).apply();
            callback.onSuccess(account);
        }
    }

    public void unbindAccount(CommonCallback callback) {
        if (isRegistered(callback)) {
            String account = prefs.getString("account", "");
            prefs.edit().remove("account").apply();
            callback.onSuccess(account);
        }
    }

    public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
        change("tags" + target, tags, true, callback);
    }

    public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
        change("tags" + target, tags, false, callback);
    }

    public void listTags(int target, CommonCallback callback) {
        change("tags" + target, new String[0], true, callback);
    }

    public void addAlias(String alias, CommonCallback callback) {
        change("aliases", new String[]{alias}, true, callback);
    }

    public void removeAlias(String alias, CommonCallback callback) {
        change("aliases", new String[]{alias}, false, callback);
    }

    public void listAliases(CommonCallback callback) {
        change("aliases", new String[0], true, callback);
    }

    public void turnOffPushChannel(CommonCallback callback) {
        setChannel(false, callback);
    }

    public void turnOnPushChannel(CommonCallback callback) {
        setChannel(true, callback);
    }

    public void checkPushChannelStatus(CommonCallback callback) {
        if (isRegistered(callback)) {
            callback.onSuccess(prefs.getBoolean("channelOn", true) ? "on" : "off");
        }
    }

    private void setChannel(boolean on, CommonCallback callback) {
        if (isRegistered(callback)) {
            prefs.edit().putBoolean("channelOn", on).apply();
            callback.onSuccess(on ? "on" : "off");
        }
    }

    /** Adds or removes the values under key and answers the values now kept, joined by commas. */
    private void change(String key, String[] values, boolean add, CommonCallback callback) {
        if (!isRegistered(callback)) {
            return;
        }
        Set<String> kept = new TreeSet<>(prefs.getStringSet(key, Collections.<String>emptySet()));
        if (add) {
            kept.addAll(Arrays.asList(values));
        } else {
            kept.removeAll(Arrays.asList(values));
        }
        prefs.edit().putStringSet(key, kept).apply();
        callback.onSuccess(String.join(",", kept));
    }

    private boolean isRegistered(CommonCallback callback) {
        if (prefs == null) {
            callback.onFailed("NOT_REGISTERED", "register the device first");
            return false;
        }
        return true;
    }
}
