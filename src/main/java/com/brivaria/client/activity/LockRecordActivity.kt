/*
 * Lists door-opening records in a pull-to-refresh list, and each row carries a three-column grid
 * of snapshot images. onCreate wires the swipe layout, the exception view evBase and ListAdapter,
 * then calls onRefresh, which also serves pull-to-refresh and evBase's retry click. A successful,
 * non-empty response is stored whole in doorLog because rows need both its list and its picHost.
 * ListAdapter builds a fresh ItemAdapter for each bound row, and ItemAdapter derives each image
 * URL from the host, the record's uuid and the image position.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiDoorLog
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import kotlinx.android.synthetic.main.activity_lock_record.*
import kotlinx.android.synthetic.main.item_image.view.*
import kotlinx.android.synthetic.main.item_lock_record.view.*

import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LockRecordActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LockRecordActivity::class.java))
        }
    }

    /**
     * Holds the whole response rather than just its list, so row bindings can read picHost. It
     * stays null until the first successful, non-empty load.
     */
    var doorLog: ApiDoorLog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_record)
        initToolbar("开门记录")
        initView()
        onRefresh()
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
        // Only the first load and retry clicks show the full-screen loading view; during a pull
        // the swipe spinner already shows progress.
        if (!swipeRefreshLayout.isRefreshing)
            evBase.showLoadingView()
        RetrofitHelper
                .service(DoorService::class.java)
                .openList()
                .enqueue(object : Callback<ApiDoorLog> {
                    override fun onFailure(call: Call<ApiDoorLog>?, t: Throwable?) {
                        swipeRefreshLayout.isRefreshing = false
                        evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiDoorLog>?, response: Response<ApiDoorLog>?) {
                        swipeRefreshLayout.isRefreshing = false
                        try {
                            // A null response makes response!! throw, and the catch turns that
                            // into the retry view.
                            if (RetrofitHelper.isSuccess(response!!)) {
                                if (response.body()?.list != null
                                        && response.body()?.list?.isNotEmpty() ?: false) {
                                    doorLog = response.body()!!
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
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_lock_record, parent, false))
        }

        override fun getItemCount(): Int {
            // Returns 0 while doorLog or its list is null, so onBindViewHolder is not reached
            // before data arrives.
            return doorLog?.list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val item = doorLog!!.list!![position]
            // A new grid layout manager and adapter are set on every bind, so a recycled row does
            // not keep the previous record's images.
            holder.itemView.rvItem.layoutManager = GridLayoutManager(this@LockRecordActivity, 3)
            // A missing imageNumber gives an empty grid, and a missing uuid becomes an empty
            // string inside the image URLs.
            holder.itemView.rvItem.adapter = ItemAdapter(item.imageNumber ?: 0, item.uuid
                    ?: "", doorLog!!.picHost!!)
            // Date reads operateDate as epoch milliseconds, and TimeUtils.date2String formats it
            // for the description sentence.
            val description = "${item.operator}于${TimeUtils.date2String(Date(item.operateDate!!))}开启了${item.position}门禁"
            holder.itemView.tvDescription.text = description
            holder.itemView.tvTitle.text = item.openTypeStr
        }

    }

    /**
     * Shows size images for one record, with positions running from 0 to size - 1.
     */
    inner class ItemAdapter(var size: Int, var uuid: String, var host: String) : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun getItemCount(): Int {
            return size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_image, parent, false))
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            // For example, host h, uuid u and position 2 load h/u_2.jpg into ivPic.
            RetrofitHelper.bitmap("${host}/${uuid}_$position.jpg", holder.itemView.ivPic)
        }
    }
}
