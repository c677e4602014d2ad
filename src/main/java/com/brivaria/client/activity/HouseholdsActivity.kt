/*
 * Shows the households of one room in a pull-to-refresh list. onCreate reads the room index from
 * the launching intent, wires the swipe layout, the exception view evBase and the adapter, then
 * calls onRefresh once. The same onRefresh also serves pull-to-refresh and evBase's retry click.
 * The Retrofit callback stores the returned households in list and notifies ListAdapter, which
 * reads list directly, so list is the state the two share. Tapping a row hands that household to
 * UploadFaceActivity.
 */
package com.brivaria.client.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiHouseholdList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import kotlinx.android.synthetic.main.activity_households.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HouseholdsActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        /**
         * Passes the room index as an extra under the same key that onCreate reads back.
         */
        fun start(context: Context, roomIdx: Int?) {
            val intent = Intent(context, HouseholdsActivity::class.java)
            intent.putExtra("roomIdx", roomIdx)
            context.startActivity(intent)
        }
    }

    /**
     * Falls back to 0 when the launching intent carries no roomIdx extra.
     */
    var roomIdx: Int = 0
    /**
     * Stays null until the first successful, non-empty response; ListAdapter reports zero rows
     * while it is null.
     */
    var list: List<ApiHouseholdList.Household>? = null
    /**
     * Assigned in onCreate before it is registered, so it is initialised by the time onDestroy
     * unregisters it.
     */
    lateinit var broadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomIdx = intent.getIntExtra("roomIdx", 0)
        setContentView(R.layout.activity_households)
        initToolbar("住户")
        initView()
        // Starts the first load at once; no swipe is in progress yet, so evBase shows its loading
        // view.
        onRefresh()
        // Closes this screen when a local broadcast with this class name as action arrives; unregistered in onDestroy
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver, IntentFilter(javaClass.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)
        evBase
                .setHolder(ExceptionBaseViewHolder(this))
                .setOnClickRefresh(View.OnClickListener { onRefresh() })
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
    }

    override fun onRefresh() {
        // A pull-to-refresh already shows the swipe spinner, so the full-screen loading view
        // appears only for the first load and for retry clicks.
        if (!swipeRefreshLayout.isRefreshing)
            evBase.showLoadingView()
        RetrofitHelper
                .service(DoorService::class.java)
                .householdList(roomIdx)
                .enqueue(object : Callback<ApiHouseholdList> {
                    override fun onFailure(call: Call<ApiHouseholdList>?, t: Throwable?) {
                        swipeRefreshLayout.isRefreshing = false
                        evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiHouseholdList>?, response: Response<ApiHouseholdList>?) {
                        swipeRefreshLayout.isRefreshing = false
                        try {
                            // A null response makes response!! throw, and the catch below turns
                            // that into the retry view like any other failure.
                            if (RetrofitHelper.isSuccess(response!!)) {
                                // A missing list and an empty list both lead to the empty view and
                                // leave list as it was.
                                if (response.body()?.list != null
                                        && response.body()?.list?.isNotEmpty() ?: false) {
                                    list = response.body()!!.list!!
                                    evBase.showContentView()
                                    rvList.adapter!!.notifyDataSetChanged()
                                } else {
                                    evBase.showEmptyView()
                                }
                            } else {
                                evBase.showRetryView()
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            evBase.showRetryView()
                        }
                    }
                })
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_text_two, parent, false))
        }

        override fun getItemCount(): Int {
            return if (null != list) list!!.size else 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            // list is non-null here because getItemCount returns 0 while it is null.
            val item = list!![position]
            holder.itemView.findViewById<TextView>(R.id.tvItemText).text = item.name
            // Labels are matched to customerType counting from 1.
            val ss = arrayOf("业主", "家人", "代理人", "租客", "临时客人")
            try {
                // For example, customerType 1 picks the first label and 5 the last. A value of 0,
                // a value above 5 or a null value throws, and the catch only logs it, leaving
                // tvItemText2 as it was.
                holder.itemView.findViewById<TextView>(R.id.tvItemText2).text = ss[item.customerType!! - 1]
            } catch (e: Exception) {
                XLog.w("", e)
            }

            // The lambda captures the household bound at this position, not the position itself.
            holder.itemView.setOnClickListener { UploadFaceActivity.start(this@HouseholdsActivity, item) }
        }

    }
}
