/*
 * Settings screen with three rows. One opens RetrievePasswordActivity to change the password. One
 * logs out by broadcasting, opening LoginActivity and clearing the push alias. One shows a toast
 * for clearing the cache.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.widget.LinearLayout

import com.alibaba.sdk.android.push.CommonCallback
import com.brivaria.client.AppContext
import com.brivaria.client.R
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.elvishew.xlog.XLog

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initToolbar("设置")
        initView()
    }

    private fun initView() {
        findViewById<LinearLayout>(R.id.llChangePassword).setOnClickListener {
            RetrievePasswordActivity.start(this)
        }

        findViewById<LinearLayout>(R.id.llLogout).setOnClickListener {
            // Sends the "重新登录" local broadcast, which closes every screen, before opening login.
            LocalBroadcastManager.getInstance(Utils.getApp()).sendBroadcast(Intent("重新登录"))
            // Login opens from the application context because this activity is closed by the
            // broadcast just sent.
            LoginActivity.start(Utils.getApp())
            (application as AppContext).push
                    .removeAlias("", object : CommonCallback {
                        // The alias result is only logged, and logout has already gone ahead by
                        // the time it arrives.
                        override fun onSuccess(response: String?) {
                            XLog.d("推送清除别名成功" + response + "...")
                        }

                        // A failure is only logged; it does not undo or block the logout.
                        override fun onFailed(errorCode: String?, errorMessage: String?) {
                            XLog.d("推送清除别名失败" + errorCode + "..." + errorMessage)
                        }
                    })
        }
        // This handler only shows a toast.
        findViewById<LinearLayout>(R.id.llClearCache).setOnClickListener {
            ToastUtils.showShort("已清除")
        }
    }

    companion object {
        /**
         * Takes no extras; onCreate needs nothing from the intent.
         */
        fun start(context: Context) {
            val intent = Intent(context, SettingActivity::class.java)
            context.startActivity(intent)
        }
    }
}
