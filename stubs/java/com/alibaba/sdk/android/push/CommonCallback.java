/*
 * Stands for Alibaba Cloud Push's CommonCallback (com.alibaba.sdk.android.push): the answer of a
 * CloudPushService call (see CloudPushService, the plain stand-in of the cloud push service).
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
