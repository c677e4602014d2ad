/*
 * Runs a phone-number registration screen: the user asks for a verification code, then submits
 * account, code and password to the server. getCode sends the code request through UserService
 * and, on success, starts a Timer that counts the button down from 60 before enabling it again;
 * mTimerGetCode and mGetCodeNum hold that countdown state. next checks the three fields, posts the
 * registration, saves the returned user data in Realm and closes the screen. onDestroy cancels any
 * countdown still running.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiUserLogin
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_register.*
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : BaseActivity() {
    companion object {
        /**
         * Opens the screen with a plain explicit intent that carries no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, RegisterActivity::class.java))
        }
    }
    var mTimerGetCode: Timer? = null
    /**
     * Counts countdown ticks already shown, so the button label is 60 minus this value; it is
     * reset to 0 only when a countdown reaches zero.
     */
    var mGetCodeNum: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initToolbar("注册")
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
    fun next(){
        // Fields are checked in the order account, code, password, and only the first empty one is
        // reported before returning without a request.
        if (etAccount.text.toString().length == 0) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        if (etVerificationCode.text.toString().length == 0) {
            ToastUtils.showShort("请输入验证码")
            return
        }
        if (etPassword.text.toString().length == 0) {
            ToastUtils.showShort("请输入密码")
            return
        }

        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        // register takes account, password and then the verification code, which is not the order
        // the fields are checked in.
        RetrofitHelper.service(UserService::class.java)
                .register(etAccount.text.toString(),
                        etPassword.text.toString(), etVerificationCode.text.toString()).enqueue(object : Callback<ApiUserLogin> {
                    override fun onFailure(call: retrofit2.Call<ApiUserLogin>?, t: Throwable?) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(call: retrofit2.Call<ApiUserLogin>?, response: Response<ApiUserLogin>?) {
                        dialog.dismiss()
                        try {
                            // A null response or body throws here and falls into the catch below,
                            // which shows a generic error toast instead of crashing.
                            val login = response!!.body()!!
                            // The server message is shown whether or not the call succeeded.
                            ToastUtils.showShort(login.msg)
                            if (RetrofitHelper.isSuccess(response)) {
                                mRealm.executeTransaction { realm -> realm.copyToRealmOrUpdate(login.data) }
                                ToastUtils.showShort("注册成功,请登录")
                                finish()
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
    }

    fun getCode(){
        if (etAccount.text.toString().length==0) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }

        val dialog = DialogUtils.showProgressDialog(this,"正在获取,请稍候")
        // Disabled before the request so repeated taps cannot send several code requests; each
        // failure path below enables it again.
        btnGetCode.isEnabled = false
        RetrofitHelper.service(UserService::class.java).authcode(etAccount.text.toString(),1).enqueue(object : Callback<ApiGeneral> {
            override fun onFailure(call: retrofit2.Call<ApiGeneral>?, t: Throwable?) {
                TipsUtil.showFailure()
                btnGetCode.isEnabled = true
                dialog.dismiss()
            }

            override fun onResponse(call: retrofit2.Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                dialog.dismiss()
                try {
                    val general = response!!.body()!!
                    if (RetrofitHelper.isSuccess(response)) {
                        ToastUtils.showShort(general.msg)
                        // Cancels any earlier timer so two countdowns never update the button at
                        // once.
                        mTimerGetCode?.cancel()
                        mTimerGetCode = Timer()

                        // Count down 60 seconds on the button before a new code can be requested
                        mTimerGetCode?.schedule(object : TimerTask() {
                            override fun run() {
                                // TimerTask runs on the Timer's own thread, so view updates and
                                // the counter change are posted to the UI thread.
                                runOnUiThread {
                                    // The task fires at once and then every 1000 ms: the first
                                    // tick shows 60 with mGetCodeNum at 0, the 60th shows 1, and
                                    // the 61st, about 60 s after the start, computes 0 and
                                    // restores the button.
                                    val secondsLeft = 60 - mGetCodeNum;
                                    if (secondsLeft == 0) {
                                        btnGetCode.isEnabled = true
                                        btnGetCode.text = "获取验证码"
                                        mTimerGetCode?.cancel()
                                        mGetCodeNum = 0
                                    } else {
                                        btnGetCode.text = "$secondsLeft"
                                        mGetCodeNum++
                                    }
                                }
                            }
                        }, 0, 1000)
                    } else {
                        // A non-success reply leaves no countdown, so the button is usable again
                        // right away.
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

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so the timer thread does not keep posting button updates after the
        // activity is destroyed.
        mTimerGetCode?.cancel()
    }
}
