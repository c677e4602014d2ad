/*
 * Stands for Alibaba Cloud Push's PushServiceFactory (com.alibaba.sdk.android.push): sets up and
 * hands out the CloudPushService stand-in.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public class PushServiceFactory {

    private static CloudPushService service;

    public static void init(Context context) {
        service = new CloudPushService();
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
