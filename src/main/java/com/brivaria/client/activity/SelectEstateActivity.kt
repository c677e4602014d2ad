/*
 * Shows the estates of one city so the user can pick one. The City comes in through the intent
 * from start(), and its cityCode drives the DoorService.estate request in onRefresh. The swipe
 * gesture, the retry view's click and onCreate all run that same request. The response fills the
 * shared list, which ListAdapter reads. Tapping an estate broadcasts it to ApplyCheckInActivity
 * and opens SelectAlleyActivity. A local broadcast whose action is this class's simple name closes
 * the screen.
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
import com.brivaria.client.retrofit.entity.ApiEstateList
import com.brivaria.client.retrofit.entity.ApiExistcityList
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

class SelectEstateActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared by onResponse and ListAdapter; stays null until a response with a non-empty list
     * arrives, and an empty or failed response leaves the previous list in place.
     */
    var list: List<ApiEstateList.Page.Estate>? = null
    /**
     * Must be set before onRefresh reads its cityCode, so onCreate assigns it before calling
     * onRefresh.
     */
    lateinit var upperStory: ApiExistcityList.City
    /**
     * Registered in onCreate and unregistered in onDestroy; the same instance must reach both
     * calls.
     */
    lateinit var broadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_estate)
        // Expects the City extra that start() puts under UPPER_STORY.
        upperStory = intent.getParcelableExtra<ApiExistcityList.City>(UPPER_STORY)
        initToolbar("请选择你所在的小区")
        // Must run before onRefresh, which looks up the views and calls notifyDataSetChanged on
        // the adapter set here.
        initView()
        findViewById<TextView>(R.id.tvCurrentLevel).text = "城市"
        findViewById<TextView>(R.id.tvCurrent).text = upperStory.city
        onRefresh()
        // Finishes on any intent matching the filter below, whatever its extras, so a later screen
        // in the selection flow can close this one.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        LocalBroadcastManager.getInstance(applicationContext)
                .registerReceiver(broadcastReceiver, IntentFilter(SelectEstateActivity::class.java.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the application-wide manager would keep the receiver, and the finished
        // activity with it.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
    }

    private fun initView() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        findViewById<ExceptionView>(R.id.evBase)
                .setHolder(ExceptionBaseViewHolder(this))
                .setOnClickRefresh(View.OnClickListener { onRefresh() })
        findViewById<RecyclerView>(R.id.rvList).apply {
            layoutManager = LinearLayoutManager(this@SelectEstateActivity)
            adapter = ListAdapter()
        }
    }

    override fun onRefresh() {
        // A swipe already shows its own spinner, so the full loading view appears only for calls
        // from onCreate or the retry click.
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
            findViewById<ExceptionView>(R.id.evBase).showLoadingView()
        RetrofitHelper.service(DoorService::class.java)
                .estate(upperStory.cityCode!!)
                .enqueue(object : Callback<ApiEstateList> {
                    // A network failure stops the spinner, shows the retry view and logs the
                    // throwable.
                    override fun onFailure(call: Call<ApiEstateList>?, t: Throwable?) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        findViewById<ExceptionView>(R.id.evBase).showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiEstateList>?, response: Response<ApiEstateList>?) {
                        // Both callbacks turn the spinner off, whichever path triggered the
                        // refresh.
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        try {
                            // response!! sits inside the try, so a null response ends in the catch
                            // and shows the retry view.
                            if (RetrofitHelper.isSuccess(response!!)) {
                                // Content appears only when body, page and list are all non-null
                                // and the list has at least one item; a list of 0 items shows the
                                // empty view instead.
                                if (response.body() != null
                                        && response.body()!!.page != null
                                        && response.body()!!.page!!.list != null
                                        && !response.body()!!.page!!.list!!.isEmpty()) {
                                    list = response.body()!!.page!!.list
                                    findViewById<ExceptionView>(R.id.evBase).showContentView()
                                    // Makes the adapter re-read the new list and its size.
                                    findViewById<RecyclerView>(R.id.rvList).adapter.notifyDataSetChanged()
                                } else
                                    findViewById<ExceptionView>(R.id.evBase).showEmptyView()
                            } else
                                findViewById<ExceptionView>(R.id.evBase).showRetryView()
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
            // Returns 0 while list is still null, so nothing is bound before the first successful
            // load.
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            // Only reached when getItemCount is above 0, which needs a non-null list.
            val item = list!![position]
            itemView.findViewById<TextView>(R.id.tvItemText).text = item.estateName.toString()
            itemView.setOnClickListener({
                // Action is ApplyCheckInActivity's simple name. The whole item, not just an id,
                // travels under KEY_ESTATEID.
                val intent = Intent(ApplyCheckInActivity::class.java.simpleName)
                intent.putExtra(ApplyCheckInActivity.KEY_ESTATEID, item)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                // The broadcast is sent first, then the next level opens with the same estate.
                SelectAlleyActivity.start(this@SelectEstateActivity, item)
            })
        }
    }

    companion object {
        const val UPPER_STORY = "upperStory"

        /**
         * Puts the City under UPPER_STORY, the key that onCreate reads back.
         */
        fun start(context: Context, city: ApiExistcityList.City) {
            val intent = Intent(context, SelectEstateActivity::class.java)
            intent.putExtra(UPPER_STORY, city)
            context.startActivity(intent)
        }
    }
}
