/*
 * Shows the user's profile header and entries to the about, personal data, do-not-disturb,
 * settings and feedback screens, and reloads the avatar and nickname on demand. A local broadcast
 * receiver is registered in onCreate, under an action equal to the class's simple name, and
 * removed in onDestroy, so other code can trigger refresh by sending that action. onViewCreated
 * stores the root view, binds each entry to its activity and runs the first refresh. refresh
 * fetches the user info and, on success, draws the avatar as a circle and sets the nickname.
 */
package com.brivaria.client.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivaria.client.R
import com.brivaria.client.activity.AboutActivity
import com.brivaria.client.activity.DoNotDisturbActivity
import com.brivaria.client.activity.FeedbackActivity
import com.brivaria.client.activity.PersonalDataActivity
import com.brivaria.client.activity.SettingActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiUserInfo
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import kotlinx.android.synthetic.main.fragment_mine.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 我的Fragment
 */
class MineFragment : BaseFragment() {

    lateinit var receiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                refresh()
            }
        }
        // The action is the class's simple name, so a sender must broadcast an Intent with exactly
        // that action string to reach this receiver.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(receiver, IntentFilter(javaClass.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate, so the receiver is removed when the fragment is
        // destroyed.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(receiver)
    }

    companion object {
        fun newInstance() = MineFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before refresh runs, because the response callback writes the avatar and nickname
        // through mRootView.
        mRootView = view
        view.llAbout.setOnClickListener(View.OnClickListener {
            AboutActivity.start(activity!!)
        })
        view.ivHeadPortrait.setOnClickListener(View.OnClickListener {
            // The avatar and the edit icon both open the same personal data screen.
            PersonalDataActivity.start(activity!!)
        })
        view.ivEditor.setOnClickListener(View.OnClickListener {
            PersonalDataActivity.start(activity!!)
        })
        view.llDisturb.setOnClickListener(View.OnClickListener {
            DoNotDisturbActivity.start(activity!!)
        })
        view.llSet.setOnClickListener(View.OnClickListener {
            SettingActivity.start(activity!!)
        })
        view.LlFeedback.setOnClickListener(View.OnClickListener {
            FeedbackActivity.start(activity!!)
        })
        refresh()
    }

    fun refresh() {
        val call = RetrofitHelper.service(UserService::class.java).info()
        call.enqueue(object : Callback<ApiUserInfo> {
            // A failed request only shows a tip and logs it; the header keeps whatever it showed
            // before.
            override fun onFailure(call: Call<ApiUserInfo>?, t: Throwable?) {
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiUserInfo>?, response: Response<ApiUserInfo>?) {
                try {
                    // A response that is not a success changes nothing and shows no message.
                    if (RetrofitHelper.isSuccess(response!!)) {
                        // A missing picture or nickname becomes an empty string, while a missing
                        // body or info throws and is caught below.
                        RetrofitHelper.circleBitmap(response.body()!!.info!!.headPic
                                ?: "", mRootView.ivHeadPortrait)
                        mRootView.tvUserName.text = response.body()!!.info!!.nickname ?: ""
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }
        })
    }
}
