package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement of the Aliyun push SDK (not served by any reachable registry): the activity that a
 * vendor-channel notification click opens. Its intent's title, summary and other extras reach
 * onSysNoticeOpened on the main looper, so only after the subclass's onCreate has run.
 */
public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        Map<String, String> map = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null && !"title".equals(key) && !"summary".equals(key)) {
                map.put(key, String.valueOf(value));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onSysNoticeOpened(extras.getString("title"), extras.getString("summary"), map);
            }
        });
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extras);
}
