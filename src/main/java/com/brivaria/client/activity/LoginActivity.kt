/*
 * Shows the sign-in screen, checks that both fields are filled, and sends the credentials through
 * the UserService login call. On a successful reply it stores the returned tokens and user name in
 * the first RConifg Realm object, rebinds the push alias to the new token, opens MainActivity and
 * closes itself. onResume reads that same stored object back to prefill the user name field, so
 * the name saved at login reappears the next time this screen is shown.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.sdk.android.push.CommonCallback
import com.brivaria.client.AppContext
import com.brivaria.client.R
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiUserLogin
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initToolbarNoBack("登录")
        initView()
    }

    override fun onResume() {
        super.onResume()
        val config = mRealm.where(RConifg::class.java)
                .findFirst()
        // Runs on every return to the screen, so the field is reset to the last saved user name,
        // or to blank when nothing is stored, replacing whatever was typed before leaving.
        etUserName.setText(config?.userName ?: "")
    }

    companion object {

        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            // NEW_TASK lets callers pass a non-Activity context such as the application; starting
            // an activity from such a context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private fun initView() {
        tvRegister.setOnClickListener {
            RegisterActivity.start(this)
        }

        btnLogin.setOnClickListener {
            // Only emptiness is checked, so whitespace-only input passes and is sent as typed.
            if (etUserName.text.toString().isEmpty()) {
                ToastUtils.showShort("请输入账号")
                return@setOnClickListener
            }
            if (etPassword.text.toString().isEmpty()) {
                ToastUtils.showShort("请输入密码")
                return@setOnClickListener
            }

            // Both callbacks dismiss this dialog first, so every finished request closes it
            // whatever the outcome.
            val dialog = DialogUtils.showProgressDialog(this, "请稍候")

            RetrofitHelper.service(UserService::class.java)
                    .login(etUserName.text.toString(), etPassword.text.toString())
                    .enqueue(object : Callback<ApiUserLogin> {
                        override fun onFailure(call: Call<ApiUserLogin>?, t: Throwable?) {
                            dialog.dismiss()
                            TipsUtil.showFailure()
                            // Network and conversion failures end here; the throwable is only
                            // logged, and the user sees the generic failure tip.
                            XLog.w("", t)
                        }

                        override fun onResponse(call: Call<ApiUserLogin>?, response: Response<ApiUserLogin>?) {
                            dialog.dismiss()

                            try {
                                // A null response or body throws here and lands in the catch
                                // below, which shows the generic error toast; a reply that fails
                                // isSuccess leaves the screen open with no toast.
                                val body = response!!.body()!!
                                if (RetrofitHelper.isSuccess(response)) {
                                    ToastUtils.showShort(body.msg)
                                    // Reuses the first stored RConifg or creates one, so repeated
                                    // logins update a single record; null fields in the reply are
                                    // saved as empty strings.
                                    mRealm.executeTransaction {
                                        val config = it.where(RConifg::class.java).findFirst()
                                                ?: mRealm.createObject(RConifg::class.java)

                                        config.token = body.token ?: ""
                                        config.nodebbId = body.nodebbId ?: ""
                                        config.nodebbToken = body.nodebbToken ?: ""
                                        config.userName = etUserName.text.toString()
                                    }

                                    val context = application as AppContext
                                    // Clear the previous push alias, then bind the new token as alias
                                    context.push.removeAlias("", object : CommonCallback {
                                        override fun onSuccess(response: String?) {
                                            XLog.d("推送清除别名成功$response...")

                                            // Nested in the removal's success callback so binding
                                            // waits for removal; if removal fails, only the
                                            // failure is logged and no new alias is bound.
                                            context.push.addAlias(body.token , object : CommonCallback {
                                                override fun onSuccess(response: String?) {
                                                    XLog.d("推送注册别名成功$response...${body.token}")
                                                }

                                                override fun onFailed(code: String?, message: String?) {
                                                    XLog.d("推送注册别名失败$code...${body.token}")
                                                }
                                            })
                                        }

                                        override fun onFailed(code: String?, message: String?) {
                                            XLog.d("推送清除别名失败$code...$message")
                                        }
                                    })

                                    // Navigation does not wait for the push callbacks, which may
                                    // complete after this activity has finished.
                                    MainActivity.start(this@LoginActivity)
                                    finish()

                                }
                            } catch (e: Exception) {
                                XLog.w("", e)
                                ToastUtils.showShort("发生错误,请稍后再试")
                            }

                        }
                    })

        }


        textView3.setOnClickListener {
            RetrievePasswordActivity.start(this)
        }


    }


}
