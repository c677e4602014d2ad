/*
 * onCreate takes the building from the intent and calls onRefresh, which asks DoorService for its
 * rooms and moves the ExceptionView between loading, content, empty and retry views. A usable
 * answer replaces list, and ListAdapter reads that same field for its rows, so the request
 * callback and the adapter share it. A tap on a row hands the room on and closes the screen.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.entity.ApiRoomList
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

/**
 * Lists the rooms of one building, passed in through start(), and broadcasts the chosen room.
 */
class SelectRoomActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {


    /**
     * Stays null until the first non-empty response. The adapter shows zero rows while it is null.
     */
    var list: List<ApiRoomList.Page.Room>? = null

    companion object {
        /**
         * Extra key that start() writes and onCreate reads; both must use the same value or the
         * screen gets no building.
         */
        const val UPPER_STORY = "upperStory"

        fun start(context: Context, building: ApiBuildingList.Page.Building) {

            var intent = Intent(context, SelectRoomActivity::class.java)

            // The building travels as a Parcelable extra, which onCreate reads back under the same
            // key.
            intent.putExtra(UPPER_STORY, building)

            context.startActivity(intent)
        }
    }

    /**
     * Assigned in onCreate before the first onRefresh, because every request is keyed by its
     * buildingId.
     */
    lateinit var upperStory: ApiBuildingList.Page.Building


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The estate picker's layout is reused; it has the swipe layout, ExceptionView, list and
        // current-level header used below.
        setContentView(R.layout.activity_select_estate)

        // The extra must be present, so launch this screen through start().
        upperStory = intent.getParcelableExtra<ApiBuildingList.Page.Building>(UPPER_STORY)

        initToolbar("请选在你所在的房号")

        // Adapter and listeners are attached before the first onRefresh, so the answer always
        // finds an adapter to notify.
        initView()

        findViewById<TextView>(R.id.tvCurrentLevel).text = "楼栋"

        findViewById<TextView>(R.id.tvCurrent).text = upperStory.buildingName

        // The first load runs before any swipe, so it shows the loading view.
        onRefresh()

    }

    private fun initView() {


        // A pull-down arrives with isRefreshing already true, so onRefresh leaves the loading view
        // hidden then.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)

        // The holder must be set before onRefresh calls any show method; the retry button reloads
        // the same building.
        findViewById<ExceptionView>(R.id.evBase).setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh {
            onRefresh()
        }



        findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this)

        // One adapter serves every reload; it reads list from the activity, so a reload only needs
        // a notify.
        findViewById<RecyclerView>(R.id.rvList).adapter = ListAdapter()


    }


    /**
     * The first load, every swipe and every retry come here, and each call sends a new request.
     */
    override fun onRefresh() {

        // A swipe already shows its own spinner, so the loading view is only for the first load
        // and the retry button.
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            findViewById<ExceptionView>(R.id.evBase).showLoadingView()
        }

        // buildingId is nullable in the entity; a null one throws here before any request is sent.
        RetrofitHelper
                .service(DoorService::class.java)
                .room(upperStory.buildingId!!)
                .enqueue(object : Callback<ApiRoomList> {


                    override fun onFailure(call: Call<ApiRoomList>?, t: Throwable?) {


                        // The spinner must be stopped on both paths, or it keeps spinning.
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false


                        findViewById<ExceptionView>(R.id.evBase).showRetryView()

                        // Shows the shared network-failure text; the throwable itself goes only to
                        // the log.
                        TipsUtil.showFailure()

                        XLog.w("", t)
                    }


                    // Retrofit calls this for any HTTP answer, error statuses included, so success
                    // is checked again below.
                    override fun onResponse(call: Call<ApiRoomList>?, response: Response<ApiRoomList>?) {

                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                        // Any exception here, including a failed null assertion, leads to the
                        // retry view.
                        try {
                            // RetrofitHelper.isSuccess decides what counts as success; anything
                            // else shows the retry view without a toast.
                            if (RetrofitHelper.isSuccess(response!!)) {

                                // A null or empty list shows the empty view. The old list is kept
                                // but hidden.
                                if (response.body()?.page?.list == null || response.body()?.page?.list?.isEmpty()!!) {
                                    findViewById<ExceptionView>(R.id.evBase).showEmptyView()
                                } else {

                                    // Only the one page this call returns is shown; the paging
                                    // counts are not read.
                                    list = response.body()!!.page!!.list!!

                                    findViewById<ExceptionView>(R.id.evBase).showContentView()

                                    // The whole list may have changed, so every row is rebound.
                                    findViewById<RecyclerView>(R.id.rvList).adapter.notifyDataSetChanged()
                                }
                            } else {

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


    /**
     * An inner class, so it reads the activity's current list on every call instead of holding a
     * copy.
     */
    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            // Inflated without attaching, since RecyclerView adds the row view itself.
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {

            holder.itemView.let {

                // Safe only because getItemCount returns 0 while list is null.
                val item = list!![position]

                // roomName is nullable; toString turns null into the text "null" rather than
                // throwing.
                it.findViewById<TextView>(R.id.tvItemText).text = item.roomName.toString()

                // Set on every bind, so a recycled row view always carries the room it now shows.
                it.setOnClickListener {

                    // Hand the chosen room to the check-in screen and notify the other selection screens
                    LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(Intent(ApplyCheckInActivity::class.java.simpleName).also { intent ->   intent.putExtra(ApplyCheckInActivity.KEY_ROOM, item)})


                    // Action strings are the receivers' simple class names, so renaming those
                    // classes changes the actions.
                    LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(Intent(SelectAlleyActivity::class.java.simpleName))

                    LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(Intent(SelectBuildingActivity::class.java.simpleName))

                    LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(Intent(SelectCityActivity::class.java.simpleName))

                    LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(Intent(SelectEstateActivity::class.java.simpleName))


                    // Closes this screen after every broadcast has been sent.
                    finish()

                }
            }
        }


    }

}
