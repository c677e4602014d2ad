/*
 * Lists the cards for the building passed to start. onCreate reads that building from the extra,
 * sets up the views and calls onRefresh at once. onRefresh also serves pull-to-refresh and the
 * error view's retry button. It fetches cards from DoorService by the building's houseHoldId,
 * stores them in list and notifies ListAdapter, which reads list directly for its count and rows.
 * evBase switches between loading, empty, content and retry states depending on each request's
 * outcome.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.entity.ApiCard
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import kotlinx.android.synthetic.main.activity_card_management.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CardManagementActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        fun start(context: Context, building: ApiBuildingList.Page.Building?) {
            val intent = Intent(context, CardManagementActivity::class.java)
            // The key "body" must match the one read in onCreate; getParcelableExtra there expects
            // the building as a Parcelable.
            intent.putExtra("body", building)
            context.startActivity(intent)
        }
    }

    var building: ApiBuildingList.Page.Building? = null

    /**
     * Null until the first successful non-empty response; the adapter treats null as zero rows.
     */
    var list: List<ApiCard.Page.Card>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_management)
        building = intent.getParcelableExtra<ApiBuildingList.Page.Building?>("body")
        initToolbar("实体卡管理")
        initView()
        // The first load starts here, so the screen opens in the loading state without any user
        // gesture.
        onRefresh()
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)

        evBase.setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh {
            onRefresh()
        }

        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
    }

    override fun onRefresh() {
        // During a pull-to-refresh the swipe spinner already shows progress, so the full-screen
        // loading view appears only for the first load and for retry taps.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        // Both building and its houseHoldId must be non-null; a missing extra throws here before
        // any request is sent.
        RetrofitHelper.service(DoorService::class.java).doorcard(building!!.houseHoldId!!).enqueue(object : Callback<ApiCard> {
            override fun onFailure(call: Call<ApiCard>?, t: Throwable?) {
                swipeRefreshLayout.isRefreshing = false
                evBase.showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiCard>?, response: Response<ApiCard>?) {
                swipeRefreshLayout.isRefreshing = false
                try {
                    if (RetrofitHelper.isSuccess(response!!)) {
                        // If the body, page or list is null, this comparison is false and the else
                        // branch runs, where the !! chain throws and the catch below shows the
                        // retry view.
                        if (response.body()?.page?.list?.isEmpty() == true) {
                            evBase.showEmptyView()
                        } else {
                            evBase.showContentView()
                            list = response.body()!!.page!!.list!!
                            // list is replaced, not merged, so each refresh redraws every row from
                            // the new response.
                            rvList.adapter.notifyDataSetChanged()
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

    inner class ListAdapter: RecyclerView.Adapter<SimpleViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(
                layoutInflater.inflate(R.layout.item_card, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            // Card type names, indexed by cardType
            val strings = arrayOf("IC卡", "CPU卡", "银行卡", "居住证", "羊城通", "其他")
            val item = list!![position]
            // cardType indexes strings directly, so it must be 0 to 5; for example cardType 1 with
            // cardNumber 8801 shows "CPU卡 8801".
            itemView.findViewById<TextView>(R.id.tvCardID).text = strings[item.cardType!!] + " " + item.cardNumber
            // The status label is fixed and does not depend on any card field.
            itemView.findViewById<TextView>(R.id.tvState).text = "正常"
            itemView.findViewById<TextView>(R.id.tvTime).text = "开卡时间:${item.createCardDate}"
            itemView.findViewById<TextView>(R.id.tvUserName).text = "开卡用户:${item.houseHoldName}"
            itemView.findViewById<TextView>(R.id.tvValidityPeriod).text = "有效期:${item.expireDate}"
        }
    }
}
