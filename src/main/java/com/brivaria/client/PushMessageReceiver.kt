/*
 * Turns every push message into the incoming-call screen, taking the call's guid from the
 * message's JSON content.
 */
package com.brivaria.client

import android.content.Context
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.brivaria.client.activity.CallActivity
import org.json.JSONObject

/**
 * Receives push messages. A door-station call carries the call's guid in its content
 * ({"guid":"..."}) and opens CallActivity.
 */
class PushMessageReceiver : MessageReceiver() {

    override fun onMessage(context: Context, message: CPushMessage) {
        // Content that is not JSON or has no guid makes JSONObject throw, so no screen opens.
        CallActivity.start(context, JSONObject(message.content).getString("guid"))
    }
}
