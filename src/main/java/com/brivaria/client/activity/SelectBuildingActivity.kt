/*
 * Shows the buildings of one alley in a pull-to-refresh list, where the alley arrives as a
 * Parcelable extra set by start. onCreate reads that alley, puts its name in the header and calls
 * onRefresh. onRefresh requests the alley's buildings and switches evBase between loading,
 * content, empty and retry states, storing any non-empty result in list for ListAdapter to count
 * and bind. A local broadcast whose action is this class's simple name finishes the screen;
 * onCreate registers the receiver and onDestroy removes it.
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

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiAlleyList
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import kotlinx.android.synthetic.main.activity_select_estate.*
import kotlinx.android.synthetic.main.item_text.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 选择楼栋界面
 */
class SelectBuildingActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned only at the end of onCreate, and onDestroy unregisters it unconditionally, so it
     * relies on onCreate having reached that assignment.
     */
    lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * Read from the launching intent; its alleyId is the query key for the building request and
     * must be non-null, because onRefresh asserts it with !!.
     */
    lateinit var upperStory: ApiAlleyList.Page.Alley
    /**
     * Stays null until the first successful non-empty response, and ListAdapter reports zero rows
     * while it is null; empty or failed responses later leave the previous value in place.
     */
    var list: List<ApiBuildingList.Page.Building>? = null

    companion object {
        /**
         * Extra key shared by start and onCreate; launching through start guarantees the extra is
         * present when onCreate reads it.
         */
        const val UPPER_STORY = "upperStory"
        fun start(context: Context, alley: ApiAlleyList.Page.Alley) {
            val intent = Intent(context, SelectBuildingActivity::class.java)
            intent.putExtra(UPPER_STORY, alley)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_estate)
        // Must come before the header text and onRefresh, since both read upperStory and a
        // lateinit read before assignment throws.
        upperStory = intent.getParcelableExtra(UPPER_STORY)
        initToolbar("请选在你所在的楼栋")
        // Runs before onRefresh so the refresh listener, evBase holder and adapter exist when the
        // request's callback touches them.
        initView()
        tvCurrentLevel.text = "街巷"
        tvCurrent.text = upperStory.alleyName
        onRefresh()

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        // The action string is the runtime class's simple name, so any sender broadcasting that
        // name locally closes this screen.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver, IntentFilter(this::class.java.simpleName))
    }


    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)
        evBase.setHolder(ExceptionBaseViewHolder(this))
                .setOnClickRefresh(View.OnClickListener {
                    onRefresh()
                })
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
    }


    override fun onRefresh() {
        // A swipe already shows the layout's own spinner, so the full-screen loading view appears
        // only for the first load and for retry taps.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        RetrofitHelper.service(DoorService::class.java).buildingdata(upperStory.alleyId!!).enqueue(object : Callback<ApiBuildingList> {
            override fun onFailure(call: Call<ApiBuildingList>?, t: Throwable?) {
                swipeRefreshLayout.isRefreshing = false
                evBase.showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiBuildingList>?, response: Response<ApiBuildingList>?) {
                // Cleared before any branch so the spinner stops whatever the outcome.
                swipeRefreshLayout.isRefreshing = false
                try {
                    if (RetrofitHelper.isSuccess(response!!)) {
                        // A null body, page or list, or zero items, all compare unequal to true
                        // and reach the empty view; a list of 3 buildings shows the content view
                        // with 3 rows.
                        if (response.body()?.page?.list?.isNotEmpty() == true) {
                            list = response.body()!!.page?.list!!
                            evBase.showContentView()
                            rvList.adapter.notifyDataSetChanged()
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
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.run {
                // Safe to assert here only because getItemCount returns 0 while list is null, so
                // no row is bound before it is set.
                val building = list!![position]
                tvItemText.text = building.buildingName.toString()
                // A fresh listener per bind carries this adapter and the building at this
                // position, so recycled rows take the building they now show.
                setOnClickListener(BuildingClickListener(this@ListAdapter, building))
            }
        }
    }

}
