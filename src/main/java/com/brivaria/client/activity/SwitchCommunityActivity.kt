/*
 * Lets the user choose the current estate: it loads the building list from the door service, shows
 * it in a swipe-to-refresh list, and on a tap stores the chosen estate id, sends a local broadcast
 * and closes. onCreate wires the adapter, refresh listener and exception view, then calls
 * onRefresh once. onRefresh is the only writer of the shared list field, which the inner adapter
 * reads for both its count and its binding. The exception view switches between the loading,
 * empty, retry and content states.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.brivaria.client.R
import com.brivaria.client.fragment.PortkeysFragment
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.PortkeysExceptionViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import kotlinx.android.synthetic.main.activity_switch_community.*
import kotlinx.android.synthetic.main.item_community.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SwitchCommunityActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Stays null until a response arrives with a non-empty list, and the adapter counts null as
     * zero rows. An empty or failed response leaves the previous value in place.
     */
    var list: List<ApiBuildingList.Page.Building>? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SwitchCommunityActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_community)
        initToolbar("切换小区")
        rvCommunity.layoutManager = LinearLayoutManager(this)
        rvCommunity.adapter = CommunityAdapter()
        swipeRefreshLayout.setOnRefreshListener(this)
        // The retry action reruns onRefresh, and the empty action opens the check-in application
        // screen.
        evBase.holder = PortkeysExceptionViewHolder(this)
        evBase.holder
                .setOnClickRefresh(View.OnClickListener { onRefresh() })
                .setOnClickEmpty(View.OnClickListener { ApplyCheckInActivity.start(this) })
        // The first load runs here, so the screen starts in the loading state.
        onRefresh()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.portkeys_fragment2, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the itemShenQin entry is handled here. Every item, including that one, still passes
        // to super.
        if (item!!.itemId == R.id.itemShenQin) {
            ApplyCheckInActivity.start(this)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRefresh() {
        // A swipe already shows its own spinner, so the full-screen loading view appears only for
        // loads that were not started by a swipe.
        if (!swipeRefreshLayout.isRefreshing) evBase.showLoadingView()
        RetrofitHelper.service(DoorService::class.java).buildingList().enqueue(object : Callback<ApiBuildingList> {
            override fun onFailure(call: Call<ApiBuildingList>?, t: Throwable?) {
                // The spinner is cleared on both the failure path and the response path.
                swipeRefreshLayout.isRefreshing = false
                evBase.showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiBuildingList>?, response: Response<ApiBuildingList>?) {
                swipeRefreshLayout.isRefreshing = false
                try {
                    // A response that is not a success shows the retry view. Any exception raised
                    // while reading the body shows a toast and the retry view instead.
                    if (RetrofitHelper.isSuccess(response!!)) {
                        val list = response.body()?.page?.list
                        // A null page or null list is treated the same as an empty list, and the
                        // list field is left unchanged.
                        if (list == null || list.isEmpty()) {
                            evBase.showEmptyView()
                        } else {
                            this@SwitchCommunityActivity.list = response.body()!!.page!!.list!!
                            evBase.showContentView()
                            // The adapter reads the list field on each bind, so notifying it is
                            // enough to show the new rows.
                            rvCommunity.adapter.notifyDataSetChanged()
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

    inner class CommunityAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_community, parent, false))
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            with(holder.itemView) {
                val item = list!![position]
                tvEstateName.text = item.estateName
                // Codes 1 to 5 each set a label. Any other value leaves tvType with the text it
                // already had.
                when (item.customerType!!) {
                    1 -> tvType.text = "业主"
                    2 -> tvType.text = "家人"
                    3 -> tvType.text = "代理人"
                    4 -> tvType.text = "租客"
                    5 -> tvType.text = "临时客人"
                }
                tvPosition.text = item.position
                setOnClickListener {
                    // Only the first RConifg record is updated. If no such record exists, nothing
                    // is written, but the broadcast and finish still happen.
                    mRealm.executeTransaction {
                        val config = mRealm.where(RConifg::class.java).findFirst()
                        if (config != null) {
                            config.currentEstateId = item.estateId
                        }
                    }
                    // The action string is PortkeysFragment's simple class name, so receivers
                    // registered for that action are told that the estate may have changed.
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(PortkeysFragment::class.java.simpleName))
                    finish()
                }
            }
        }
    }
}
