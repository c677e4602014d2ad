/*
 * Lets a user reset a password by phone. getCode requests a verification code for the entered
 * account and starts a one-second countdown on the code button; next sends the account, new
 * password and code in one request and closes the screen on success. Both calls use Retrofit's
 * asynchronous enqueue, so results arrive later in callbacks, and each shows a progress dialog
 * first that every callback path dismisses. The countdown state lives in mTimerGetCode and
 * mGetCodeNum, and onDestroy cancels the timer.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import kotlinx.android.synthetic.main.activity_retrieve_password.*
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("CheckResult")
class RetrievePasswordActivity : BaseActivity() {

    companion object {

        /**
         * Launches this screen with a plain explicit intent carrying no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, RetrievePasswordActivity::class.java))
        }
    }

    /**
     * Holds the countdown timer, which is replaced on each successful code request after the
     * previous one is cancelled, so only one countdown ticks at a time.
     */
    var mTimerGetCode: Timer? = null
    /**
     * Counts the ticks of the current countdown, from 0 up to 60, and is reset to 0 only when the
     * countdown finishes.
     */
    var mGetCodeNum = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retrieve_password)
        initToolbar("忘记密码")
        initView()
    }

    private fun initView() {
        btnGetCode.setOnClickListener {
            getCode()
        }
        btnNext.setOnClickListener {
            next()
        }
    }

    /**
     * Checks the three fields in order and stops at the first empty one with a toast, so the
     * request is sent only when all three are filled.
     */
    fun next() {
        if (etAccount.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        if (etVerificationCode.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入验证码")
            return
        }
        if (etPassword.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入你的新密码")
            return
        }
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        val service = RetrofitHelper.service(UserService::class.java)
        // Arguments go in the order account, new password, code.
        service.password(etAccount.text.toString(), etPassword.text.toString(), etVerificationCode.text.toString()).enqueue(object : Callback<ApiGeneral> {
            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                dialog.dismiss()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                dialog.dismiss()
                // A null response or body throws here and falls to the catch, which logs the error
                // and shows a generic toast; on a non-success reply the screen stays open.
                try {
                    val data = response!!.body()!!
                    if (RetrofitHelper.isSuccess(response)) {
                        ToastUtils.showShort(data.msg)
                        finish()
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }

            }
        })
    }

    /**
     * Needs only the account field; the constant 2 is passed to authcode as given.
     */
    fun getCode() {
        if (etAccount.text.toString().isEmpty()) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        val dialog = DialogUtils.showProgressDialog(this, "正在获取,请稍候")
        // Disabled before the request so repeated taps cannot send duplicate code requests;
        // failure, a non-success reply or an exception re-enables it, otherwise the countdown does.
        btnGetCode.isEnabled = false
        val service = RetrofitHelper.service(UserService::class.java)
        service.authcode(etAccount.text.toString(), 2).enqueue(object : Callback<ApiGeneral> {
            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                TipsUtil.showFailure()
                btnGetCode.isEnabled = true
                dialog.dismiss()
            }

            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                dialog.dismiss()
                try {
                    val data = response!!.body()!!
                    if (RetrofitHelper.isSuccess(response)) {
                        ToastUtils.showShort(data.msg)
                        // Cancelling any earlier timer keeps two countdowns from advancing the
                        // shared counter.
                        mTimerGetCode?.cancel()
                        mTimerGetCode = Timer()
                        // Counts down from 60 seconds on the button, then re-enables it
                        mTimerGetCode?.schedule(object : TimerTask() {
                            override fun run() {
                                // TimerTask runs on the timer's own thread, so the button is
                                // changed only inside runOnUiThread.
                                runOnUiThread {
                                    when {
                                        // Example: the tick at 0 s shows 60, then 59, down to 1 at
                                        // 59 s as the counter reaches 60; the tick at 60 s takes
                                        // this branch and restores the button.
                                        mGetCodeNum == 60 -> {
                                            btnGetCode.isEnabled = true
                                            btnGetCode.text = "获取验证码"
                                            mTimerGetCode?.cancel()
                                            mGetCodeNum = 0
                                        }
                                        else -> {
                                            val secondsLeft = 60 - mGetCodeNum
                                            btnGetCode.text = secondsLeft.toString()
                                            mGetCodeNum++
                                        }
                                    }
                                }
                            }
                        }, 0, 1000)
                    } else {
                        // A non-success reply restores the button at once so the user can request
                        // again.
                        btnGetCode.isEnabled = true
                        btnGetCode.text = "获取验证码"
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    btnGetCode.isEnabled = true
                }

            }
        })
    }

    /**
     * Cancelling the timer stops later ticks from updating the views of a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTimerGetCode?.cancel()
    }
}
