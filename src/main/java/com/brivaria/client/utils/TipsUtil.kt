/*
 * Keeps the wording of the failure toasts in one place so every screen shows the same text.
 */
package com.brivaria.client.utils

import com.blankj.utilcode.util.ToastUtils

/**
 * Shared toasts for requests that fail.
 */
object TipsUtil {
    /**
     * The request did not reach the server or got no answer.
     */
    fun showFailure() {
        ToastUtils.showShort("网络连接失败,请检查网络后重试")
    }

    /**
     * The answer could not be read.
     */
    fun showUnknownError() {
        ToastUtils.showShort("发生未知错误,请稍后再试")
    }
}
