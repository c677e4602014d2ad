/*
 * Stands for Alibaba Cloud Push's CloudPushService (com.alibaba.sdk.android.push), a cloud
 * service that can't be had here: a plain stand-in that keeps the aliases the app binds and,
 * playing the cloud's side (deliver), sends a message for a bound alias to the app as the
 * broadcast the service sends on a device.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CloudPushService {

    public static final String ACTION_MESSAGE_RECEIVED = "com.alibaba.push2.action.MESSAGE_RECEIVED";

    /** The cloud's record of the aliases bound by the app. */
    private static final Set<String> ALIASES = Collections.synchronizedSet(new HashSet<String>());

    CloudPushService() {
    }

    public void addAlias(String alias, CommonCallback callback) {
        // Binding here only adds the alias to this process's set and calls onSuccess at once on
        // the caller's thread, never onFailed; Alibaba Cloud Push binds the alias on its servers
        // and answers the callback later, with onFailed when the binding fails.
        ALIASES.add(alias);
        callback.onSuccess(alias);
    }

    /** An empty alias removes every alias. */
    public void removeAlias(String alias, CommonCallback callback) {
        if (alias == null || alias.isEmpty()) ALIASES.clear();
        else ALIASES.remove(alias);
        callback.onSuccess(alias);
    }

    /**
     * The cloud side: sends the message to the app's MessageReceiver when the app has bound alias.
     * Returns whether it was sent.
     */
    public static boolean deliver(Context context, String alias, String content) {
        if (!ALIASES.contains(alias)) return false;
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(MessageReceiver.EXTRA_CONTENT, content);
        context.sendBroadcast(intent);
        return true;
    }
}
