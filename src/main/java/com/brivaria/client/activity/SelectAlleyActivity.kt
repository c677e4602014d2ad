/*
 * Shows the alleys of one estate and lets the user pick one. The estate arrives as a parcelable
 * extra set by start. onCreate shows its name, then onRefresh asks DoorService for the alley list
 * and switches the ExceptionView between loading, content, empty and retry states. A non-empty
 * reply is stored in the shared list field, which ListAdapter reads directly. A local broadcast
 * whose action is this class's simple name finishes the screen; it is registered in onCreate and
 * unregistered in onDestroy.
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
import com.brivaria.client.retrofit.entity.ApiAlleyList
import com.brivaria.client.retrofit.entity.ApiEstateList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.brivaria.client.view.exception.ExceptionView
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectAlleyActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var upperStory: ApiEstateList.Page.Estate
    /**
     * Null until the first non-empty successful reply; each later one replaces it whole.
     */
    var list: List<ApiAlleyList.Page.Alley>? = null
    lateinit var broadcastReceiver: BroadcastReceiver

    companion object {
        /**
         * Extra key shared by start and onCreate.
         */
        const val UPPER_STORY = "upperStory"

        fun start(context: Context, estate: ApiEstateList.Page.Estate) {
            val intent = Intent(context, SelectAlleyActivity::class.java)
            intent.putExtra(UPPER_STORY, estate)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_estate)
        // Must run before the estateName label and onRefresh, which both read upperStory.
        upperStory = intent.getParcelableExtra(UPPER_STORY)
        initToolbar("请选在你所在的街巷")
        initView()
        findViewById<TextView>(R.id.tvCurrentLevel).text = "小区"
        findViewById<TextView>(R.id.tvCurrent).text = upperStory.estateName
        // Loads at once; pull-to-refresh and the retry button call the same method.
        onRefresh()
        // Closes this screen when a local broadcast named after this class is sent
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        // The action is the runtime simple class name, so senders must use that exact string.
        LocalBroadcastManager.getInstance(applicationContext)
                .registerReceiver(broadcastReceiver, IntentFilter(javaClass.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onCreate, so the manager drops its reference to this
        // activity.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
    }

    private fun initView() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        findViewById<ExceptionView>(R.id.evBase)
                .setHolder(ExceptionBaseViewHolder(this))
                .setOnClickRefresh(View.OnClickListener { onRefresh() })
        findViewById<RecyclerView>(R.id.rvList).apply {
            layoutManager = LinearLayoutManager(this@SelectAlleyActivity)
            // Attaching before data exists is fine because getItemCount is 0 while list is null.
            adapter = ListAdapter()
        }
    }

    override fun onRefresh() {
        // A swipe already shows its own spinner, so the full-screen loading view appears only for
        // the first load and retry taps.
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            findViewById<ExceptionView>(R.id.evBase).showLoadingView()
        }
        RetrofitHelper.service(DoorService::class.java).alley(upperStory.estateId!!)
                .enqueue(object : Callback<ApiAlleyList> {
                    override fun onFailure(call: Call<ApiAlleyList>?, t: Throwable?) {
                        // Both callbacks clear the spinner first so it stops whatever the outcome.
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        findViewById<ExceptionView>(R.id.evBase).showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiAlleyList>?, response: Response<ApiAlleyList>?) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        try {
                            if (RetrofitHelper.isSuccess(response!!)) {
                                // A missing page, missing list or empty list all show the empty
                                // view; e.g. list = [] gives empty, not retry.
                                if (response.body()?.page?.list != null && response.body()!!.page!!.list!!.isNotEmpty()) {
                                    list = response.body()!!.page!!.list!!
                                    findViewById<ExceptionView>(R.id.evBase).showContentView()
                                    findViewById<RecyclerView>(R.id.rvList).adapter!!.notifyDataSetChanged()
                                } else {
                                    findViewById<ExceptionView>(R.id.evBase).showEmptyView()
                                }
                            } else {
                                // A reply that isSuccess rejects offers retry rather than empty.
                                findViewById<ExceptionView>(R.id.evBase).showRetryView()
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            findViewById<ExceptionView>(R.id.evBase).showRetryView()
                        }
                    }
                })
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            // The !! relies on getItemCount being positive only once list is set.
            val item = list!![position]
            holder.itemView.apply {
                findViewById<TextView>(R.id.tvItemText).text = item.alleyName.toString()
                // A new listener is built on every bind, holding this adapter and the bound alley.
                setOnClickListener(AlleyClickListener(this@ListAdapter, item))
            }
        }
    }
}
