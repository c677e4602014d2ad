/*
 * Shows one row per estate returned by the user service's estate list, followed by two fixed rows
 * for door-opening records and announcements. onViewCreated stores the root view and calls
 * initView, which wires the swipe refresh, the adapter and the exception view's retry button, then
 * starts the first load through onRefresh. Each load is added to mCallList, and its reply switches
 * the exception view between loading, content, empty and retry states. The adapter reads the
 * shared list on every bind, so the list is replaced before notifyDataSetChanged is called.
 */
package com.brivaria.client.fragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivaria.client.R
import com.brivaria.client.activity.GroupActivity
import com.brivaria.client.activity.LockRecordActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiUserEstateList
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.brivaria.client.view.exception.ExceptionView
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import kotlinx.android.synthetic.main.fragment_message.view.*
import kotlinx.android.synthetic.main.item_text_image_two.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 消息Fragment
 */
class MessageFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until the first successful load and only ever replaced by a non-empty list, so an empty
     * reply keeps the old rows in the adapter while the empty view covers them.
     */
    var list: List<ApiUserEstateList.Estate>? = null

    companion object {
        fun newInstance() = MessageFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.mToolbar.setTitle("消息")
        mRootView = view
        initView()
    }

    private fun initView() {
        mRootView.swipeRefreshLayout.setOnRefreshListener(this)
        mRootView.rvList.layoutManager = LinearLayoutManager(activity)
        mRootView.rvList.adapter = ListAdapter()
        // Both the retry button and the end of initView go through onRefresh, so the first load
        // and manual retries follow the same path.
        mRootView.evBase.setHolder(ExceptionBaseViewHolder(activity!!))
                .setOnClickRefresh(View.OnClickListener {
                    onRefresh()
                })
        onRefresh()
    }

    override fun onRefresh() {
        // The full loading view is shown only when the swipe gesture's own spinner is not already
        // running, for example on the first load or a retry tap.
        if (!mRootView.swipeRefreshLayout.isRefreshing) {
            mRootView.evBase.showLoadingView()
        }
        val call = RetrofitHelper.service(UserService::class.java).estateList()
        // Listed so that onDestroy cancels it; a cancelled call ends here without touching the views.
        mCallList.add(call)
        call.enqueue(object : Callback<ApiUserEstateList> {
            override fun onFailure(call: Call<ApiUserEstateList>?, t: Throwable?) {
                if (call?.isCanceled == true) return
                mRootView.swipeRefreshLayout.isRefreshing = false
                mRootView.evBase.showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiUserEstateList>?, response: Response<ApiUserEstateList>?) {
                // The spinner stops for every delivered response, whether it succeeds or not,
                // before the body is checked.
                mRootView.swipeRefreshLayout.isRefreshing = false
                try {
                    if (RetrofitHelper.isSuccess(response!!)) {
                        // A null body, a null list and an empty list all lead to the empty view.
                        if (response.body()?.list?.isNotEmpty() == true) {
                            list = response.body()!!.list!!
                            mRootView.evBase.showContentView()
                            mRootView.rvList.adapter.notifyDataSetChanged()
                        } else {
                            mRootView.evBase.showEmptyView()
                        }
                    } else {
                        mRootView.evBase.showRetryView()
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    mRootView.evBase.showRetryView()
                }
            }
        })
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_text_image_two, parent, false))
        }

        override fun getItemCount(): Int {
            // Two fixed rows always follow the estates: with list null or empty the count is 2,
            // and with 3 estates it is 5.
            return (if (list != null) list!!.size else 0) + 2
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.apply {
                // The fixed rows are found by counting back from the end: with 3 estates, position
                // 4 is the announcement row, position 3 is the door-record row, and positions 0 to
                // 2 index list.
                if (position == itemCount - 1) {
                    ivIcon.setImageResource(R.mipmap.ic_gonggao_140x140)
                    tvItemText.text = getString(R.string.宝城通公告)
                    tvItemText2.text = "查看最新的通知"
                    setOnClickListener(View.OnClickListener {
                    })
                } else if (position == itemCount - 2) {
                    ivIcon.setImageResource(R.mipmap.ic_kaimen_140x140)
                    tvItemText.text = "开门记录"
                    tvItemText2.text = "APP开门"
                    setOnClickListener(View.OnClickListener {
                        LockRecordActivity.start(mActivity!!)
                    })
                } else {
                    // Reached only when position is below itemCount - 2, which needs a non-null
                    // list with at least position + 1 entries.
                    val item = list!![position]
                    ivIcon.setImageResource(R.mipmap.ic_linliquan_140x140)
                    tvItemText.text = item.estateName
                    // Cleared because a recycled holder may still show the subtitle of a fixed
                    // row.
                    tvItemText2.text = ""
                    setOnClickListener(View.OnClickListener {
                        // The estate is captured at bind time, so the click opens the group for
                        // the row as it was last bound.
                        GroupActivity.start(mActivity!!, item.nodebbCategoryId)
                    })
                }
            }
        }

    }
}
