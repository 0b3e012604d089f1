/*
 * Turns each push SDK callback into a JSONObject tagged with a "type" string and forwards it to
 * AliyunPushPlugin. Pass-through messages go to sendMessageEvent, and every notification-related
 * event goes to sendNotificationEvent. The two click callbacks first write their JSON into the
 * private "push_events" SharedPreferences under the single key "pending_notification_event", so a
 * later click overwrites an earlier one. Each callback catches JSONException itself and only logs
 * it, so a failed build drops that event without reaching the plugin.
 */
package com.mivano.push.cordova;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云推送消息接收器
 * 用于接收和处理推送消息和通知
 */
public class PushMessageReceiver extends MessageReceiver {
    
    private static final String TAG = "PushMessageReceiver";
    
    /**
     * 接收通知
     */
    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        Log.d(TAG, "Received notification - Title: " + title + ", Summary: " + summary);
        
        try {
            JSONObject data = new JSONObject();
            // The "type" value is what tells the six event kinds apart, since five of them share
            // the same sendNotificationEvent channel.
            data.put("type", "notification");
            data.put("title", title);
            data.put("summary", summary);
            
            // Extras are copied only when the map holds entries; a null or empty map leaves the
            // "extras" key out entirely rather than adding an empty object.
            if (extraMap != null && !extraMap.isEmpty()) {
                JSONObject extras = new JSONObject();
                for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                    extras.put(entry.getKey(), entry.getValue());
                }
                data.put("extras", extras);
            }
            
            AliyunPushPlugin.sendNotificationEvent(data);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error creating notification JSON", e);
        }
    }
    
    /**
     * 接收消息
     */
    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        Log.d(TAG, "Received message - ID: " + cPushMessage.getMessageId() + 
              ", Title: " + cPushMessage.getTitle());
        
        try {
            JSONObject data = new JSONObject();
            data.put("type", "message");
            // Getter values go in as returned; with org.json, putting a null value removes the
            // key, so a null field simply drops out of the event instead of appearing as null.
            data.put("messageId", cPushMessage.getMessageId());
            data.put("title", cPushMessage.getTitle());
            data.put("content", cPushMessage.getContent());
            data.put("traceInfo", cPushMessage.getTraceInfo());
            
            AliyunPushPlugin.sendMessageEvent(data);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error creating message JSON", e);
        }
    }
    
    /**
     * 通知被点击
     */
    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        Log.d(TAG, "Notification opened - Title: " + title + ", Summary: " + summary);
        
        try {
            JSONObject data = new JSONObject();
            data.put("type", "notificationOpened");
            data.put("title", title);
            data.put("summary", summary);
            // The action "click" is shared with onNotificationClickedWithNoAction, so both click
            // kinds can be matched on it while "type" still separates them.
            data.put("action", "click");
            
            // Here extras arrive as one string: if it parses as a JSON object it is nested as an
            // object, otherwise the raw string is stored under "extras"; e.g. {"id":"7"} becomes a
            // nested object while id=7 stays a plain string.
            if (extraMap != null) {
                try {
                    JSONObject extras = new JSONObject(extraMap);
                    data.put("extras", extras);
                } catch (Exception e) {
                    data.put("extras", extraMap);
                }
            }
            
            // 缓存点击事件
            SharedPreferences prefs = context.getSharedPreferences("push_events", Context.MODE_PRIVATE);
            String jsonStr = data.toString();
            prefs.edit().putString("pending_notification_event", jsonStr).apply();
            Log.d(TAG, "Notification opened event cached: " + jsonStr);
            
            AliyunPushPlugin.sendNotificationEvent(data);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error creating notification opened JSON", e);
        }
    }
    
    /**
     * 当无动作通知被点击时调用
     * @param context 上下文
     * @param title 标题
     * @param summary 内容
     * @param extraMap 自定义参数
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.d(TAG, "Notification clicked with no action - Title: " + title + ", Summary: " + summary);
        
        try {
            JSONObject data = new JSONObject();
            data.put("type", "notificationClickedWithNoAction");
            data.put("title", title);
            data.put("summary", summary);
            data.put("action", "click");
            // Unlike onNotificationOpened, extraMap is stored raw under the key "extraMap" without
            // any parse attempt, so consumers always see a string or no key here.
            data.put("extraMap", extraMap);
            
            // 缓存点击事件
            SharedPreferences prefs = context.getSharedPreferences("push_events", Context.MODE_PRIVATE);
            String jsonStr = data.toString();
            prefs.edit().putString("pending_notification_event", jsonStr).apply();
            
            AliyunPushPlugin.sendNotificationEvent(data);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error creating notification clicked JSON", e);
        }
    }

    /**
     * 接收自定义通知的回调
     * @param context 上下文
     * @param title 标题
     * @param summary 内容
     * @param extraMap 附加信息
     * @param openType 点击后的行为类型
     * @param openActivity 打开的Activity
     * @param openUrl 打开的URL
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.d(TAG, "Notification received in app - Title: " + title);
        
        try {
            JSONObject data = new JSONObject();
            data.put("type", "notificationReceivedInApp");
            data.put("title", title);
            data.put("summary", summary);
            // The SDK's open-behaviour fields are passed through unchanged, openType as a number
            // and openActivity/openUrl as strings that drop out when null.
            data.put("openType", openType);
            data.put("openActivity", openActivity);
            data.put("openUrl", openUrl);
            
            if (extraMap != null && !extraMap.isEmpty()) {
                JSONObject extras = new JSONObject();
                for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                    extras.put(entry.getKey(), entry.getValue());
                }
                data.put("extras", extras);
            }
            
            AliyunPushPlugin.sendNotificationEvent(data);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error creating notification received in app JSON", e);
        }
    }

    /**
     * 删除通知的回调
     * @param context 上下文
     * @param messageId 消息ID
     */
    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        Log.d(TAG, "Notification removed - Message ID: " + messageId);
        
        try {
            JSONObject data = new JSONObject();
            // Only the message id is available in this callback, so this event carries no title,
            // summary or extras.
            data.put("type", "notificationRemoved");
            data.put("messageId", messageId);
            
            AliyunPushPlugin.sendNotificationEvent(data);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error creating notification removed JSON", e);
        }
    }
}
