/*
 * Shows and changes the user's do-not-disturb setting as three checkboxes, each tied to one
 * closeTips value. onRefresh loads the current value from UserService.info and ticks the matching
 * box. Tapping one of three rows calls setTips, which sends the new value and, only on success,
 * clears all three boxes and ticks the one for the value sent. Both directions use the same
 * mapping: 1 to checkBox1, 2 to checkBox2, 0 to checkBox3. A progress dialog stays up while
 * setTips runs.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.CheckBox

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiUserInfo
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import kotlinx.android.synthetic.main.activity_do_not_disturb.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DoNotDisturbActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, DoNotDisturbActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_do_not_disturb)
        initToolbar("免打扰")
        initView()
        onRefresh()
    }

    /**
     * tips is the closeTips value; a value other than 0, 1 or 2 is still sent, and on success it
     * leaves every box unchecked.
     */
    fun setTips(tips: Int) {
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        RetrofitHelper.service(UserService::class.java).tips(tips, "").enqueue(object : Callback<ApiGeneral> {
            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                // The dialog is dismissed on both the success and failure paths, so it closes once
                // the request ends.
                dialog.dismiss()
                // A non-success response only closes the dialog; the boxes keep their earlier
                // state and no message is shown.
                if (RetrofitHelper.isSuccess(response!!)) {
                    ToastUtils.showShort("成功")
                    // Clearing all three first leaves exactly one box checked after a successful
                    // 0, 1 or 2.
                    findViewById<CheckBox>(R.id.checkBox1).isChecked = false
                    findViewById<CheckBox>(R.id.checkBox2).isChecked = false
                    findViewById<CheckBox>(R.id.checkBox3).isChecked = false

                    when (tips) {
                        0 -> {
                            findViewById<CheckBox>(R.id.checkBox3).isChecked = true
                        }
                        1 -> {
                            findViewById<CheckBox>(R.id.checkBox1).isChecked = true
                        }
                        2 -> {
                            findViewById<CheckBox>(R.id.checkBox2).isChecked = true
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                dialog.dismiss()
                ToastUtils.showShort("失败")
            }
        })
    }

    private fun initView() {

        // Row order does not follow value order: the first two rows send 1 and 2, and the third
        // row sends 0.
        findViewById<ConstraintLayout>(R.id.constraintLayout).setOnClickListener {
            setTips(1)
        }

        findViewById<ConstraintLayout>(R.id.constraintLayout2).setOnClickListener {
            setTips(2)
        }

        findViewById<ConstraintLayout>(R.id.constraintLayout3).setOnClickListener {
            setTips(0)
        }

        evBase.setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh {
            onRefresh()
        }
    }

    override fun onRefresh() {
        // Unlike the card list screen, this shows the full loading view on every refresh.
        evBase.showLoadingView()
        RetrofitHelper.service(UserService::class.java).info().enqueue(object : Callback<ApiUserInfo> {
            override fun onFailure(call: Call<ApiUserInfo>?, t: Throwable?) {
                evBase.showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiUserInfo>?, response: Response<ApiUserInfo>?) {
                try {
                    if (RetrofitHelper.isSuccess(response!!)) {
                        evBase.showContentView()
                        val body = response.body()
                        // Boxes are only set here, never cleared; a null body or any other value
                        // leaves all three as they were.
                        when (body?.info?.closeTips) {
                            1 -> {
                                findViewById<CheckBox>(R.id.checkBox1).isChecked = true
                            }
                            2 -> {
                                findViewById<CheckBox>(R.id.checkBox2).isChecked = true
                            }
                            0 -> {
                                findViewById<CheckBox>(R.id.checkBox3).isChecked = true
                            }
                        }

                    } else {
                        evBase.showRetryView()
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }
        })
    }
}
