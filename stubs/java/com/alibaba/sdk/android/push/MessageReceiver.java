/*
 * Stands for Alibaba Cloud Push's MessageReceiver (com.alibaba.sdk.android.push): the base of the
 * app's receiver; turns the message broadcast sent by CloudPushService.deliver into a CPushMessage.
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

public abstract class MessageReceiver extends BroadcastReceiver {

    static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        onMessage(context, new CPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
    }

    protected abstract void onMessage(Context context, CPushMessage message);
}
