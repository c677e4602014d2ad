/*
 * Lists the current user's applications with their audit status. onRefresh is the single loading
 * path: it runs once from initView, again on each pull-to-refresh, and again from the exception
 * view's retry click. It fetches the list through DoorService and puts evBase in a loading, retry,
 * empty or content state. On success it stores the result in the list field, and ListAdapter reads
 * that field to bind each row.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiApplyList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import kotlinx.android.synthetic.main.activity_application_record.*
import kotlinx.android.synthetic.main.item_application_record.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApplicationRecordActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Stays null until the first non-empty response, so the adapter reports zero items before
     * then.
     */
    var list: List<ApiApplyList.Application>? = null

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ApplicationRecordActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application_record)
        initToolbar("申请记录")
        initView()
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)

        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()

        // The retry click in the exception view reruns the same request as a pull-to-refresh.
        evBase.setHolder(ExceptionBaseViewHolder(this))
                .setOnClickRefresh { onRefresh() }

        onRefresh()
    }

    override fun onRefresh() {
        // When the user pulls to refresh, the swipe spinner already shows progress, so the full
        // loading view is only shown for the first load and retry clicks.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        // Retrofit's enqueue delivers these callbacks on Android's main thread, so the views below
        // can be touched directly.
        RetrofitHelper.service(DoorService::class.java).applyList().enqueue(object : Callback<ApiApplyList> {
            override fun onFailure(call: Call<ApiApplyList>?, t: Throwable?) {
                swipeRefreshLayout.isRefreshing = false
                evBase.showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiApplyList>?, response: Response<ApiApplyList>?) {
                // The spinner is stopped first so that it ends whatever branch follows, including
                // the catch.
                swipeRefreshLayout.isRefreshing = false
                try {
                    if (!RetrofitHelper.isSuccess(response!!)) {
                        evBase.showRetryView()
                        return
                    }
                    // A null body, a null list and an empty list all lead to the empty view.
                    if (response.body()?.list.isNullOrEmpty()) {
                        evBase.showEmptyView()
                        return
                    }
                    // The check above has already returned for a null body or list, so both are
                    // non-null at this point.
                    list = response.body()!!.list!!
                    evBase.showContentView()
                    rvList.adapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    evBase.showRetryView()
                }
            }

        })

    }

    /**
     * Inner class, so it reads the activity's current list on every call.
     */
    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_application_record, parent, false))
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            val item = list!![position]
            itemView.tvApplicationTime.text = item.createDate ?: ""
            val auditStatusDesc = arrayOf("未审核", "审核通过", "审核失败")
            // Elvis binds tighter than <, so a null status becomes 99 and leaves the label blank.
            // Status 1 indexes "审核通过".
            if (item.applyStatus ?: 99 < auditStatusDesc.size) {
                itemView.tvAuditStatus.text = auditStatusDesc[item.applyStatus!!]
            } else {
                itemView.tvAuditStatus.text = ""
            }
            itemView.tvApplicant.text = item.name ?: ""
            itemView.tvPhone.text = item.mobile ?: ""
            val applyTypeDesc = arrayOf("业主", "家人", "代理人", "租客", "临时客人")
            // customerType is 1-based: 3 maps to index 2, "代理人". A null type becomes 99, which
            // falls outside 1..5, so the label is left blank.
            if (item.customerType ?: 99 in 1..applyTypeDesc.size) {
                itemView.tvApplyIdentity.text = applyTypeDesc[item.customerType!! - 1]
            } else {
                itemView.tvApplyIdentity.text = ""
            }
            itemView.tvCommunity.text = item.estateName ?: ""
            itemView.tvAlley.text = item.alleyName ?: ""
            itemView.tvBuilding.text = "${item.buildingName} ${item.roomNumber}"
        }
    }
}
