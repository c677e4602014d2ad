/*
 * Stands for Alibaba Cloud Push's CPushMessage (com.alibaba.sdk.android.push.notification): a push
 * message as MessageReceiver hands it on.
 */
package com.alibaba.sdk.android.push.notification;

/**
 * Only the content is kept, unlike Alibaba Cloud Push's CPushMessage, which also carries a message
 * id and a title.
 */
public class CPushMessage {

    private final String content;

    public CPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
