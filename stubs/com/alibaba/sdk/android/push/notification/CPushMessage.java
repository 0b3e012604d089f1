package com.alibaba.sdk.android.push.notification;

/**
 * Replacement of the Aliyun push SDK (not served by any reachable registry): one pushed message,
 * as {@link com.alibaba.sdk.android.push.MessageReceiver} hands it to onMessage.
 */
public class CPushMessage {
    private final String messageId;
    private final String title;
    private final String content;
    private final String traceInfo;

    public CPushMessage(String messageId, String title, String content, String traceInfo) {
        this.messageId = messageId;
        this.title = title;
        this.content = content;
        this.traceInfo = traceInfo;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTraceInfo() {
        return traceInfo;
    }
}
