package com.alibaba.sdk.android.push;

/**
 * Replacement of the Aliyun push SDK (not served by any reachable registry): the answer of one
 * call to {@link CloudPushService}.
 */
public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
