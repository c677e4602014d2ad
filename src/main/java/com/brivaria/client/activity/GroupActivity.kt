/*
 * Shows a neighbourhood feed of topics for one estate, fetched through GroupService.category, and
 * lets the user reply to a topic from a comment bar at the bottom. onRefresh loads the topics into
 * the shared list field, and ListAdapter renders each one with two nested lists: an image grid
 * built by ImageAdapter and reply lines built by ItemAdapter. Tapping a row's comment link stores
 * that topic's tid in currentTid and opens the bar. sendComments posts the typed text against
 * currentTid and then reloads the feed.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.RetrofitHelper2
import com.brivaria.client.retrofit.entity.ApiCategory
import com.brivaria.client.retrofit.entity.ApiTopics
import com.brivaria.client.retrofit.service.GroupService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import kotlinx.android.synthetic.main.activity_group.*
import kotlinx.android.synthetic.main.item_group.view.*
import kotlinx.android.synthetic.main.item_image.view.*
import kotlinx.android.synthetic.main.item_text_g.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GroupActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        // A missing extra reads as 0, and that id is then sent to every category request.
        estateId = intent.getIntExtra("estateId", 0)
        initToolbar("邻里圈")
        initView()
        onRefresh()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.portkeys_fragment2, menu)
        menu?.findItem(R.id.itemShenQin)?.title = "我的发布"
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the renamed itemShenQin entry is handled; it opens the user's own posts for the same
     * estate.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.itemShenQin ->
                GroupMYActivity.start(this, estateId)

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Holds the last non-empty topic page; it is null until the first successful load and is read
     * directly by ListAdapter.
     */
    var list: List<ApiCategory.Payload.Topic>? = null
    var estateId: Int = 0

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
        // The error view's refresh button reruns the same load as a swipe.
        evBase.setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onRefresh()
            }
        })
        onRefresh()
        // The send button's label doubles as its mode: an empty field turns it into the 取消 action
        // and any text turns it into 发送.
        etContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (etContent.text.toString().length == 0) {
                    tvSend.text = "取消"
                } else {
                    tvSend.text = "发送"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        tvSend.text = "取消"
        tvSend.setOnClickListener {
            // This compares against the same literal set in the watcher and in the row click, so
            // all three must stay identical.
            if (tvSend.text.toString() == "取消") {
                llComments.visibility = View.GONE
            } else {
                sendComments()
            }
        }
        floatingActionButton.setOnClickListener {
            ArticleActivity.start(this, estateId)
        }
    }

    /**
     * Set only by a row's comment link; until then sendComments returns without any request.
     */
    var currentTid: String? = null
    private fun sendComments() {
        if (currentTid.isNullOrEmpty()) {
            return
        }
        val progressDialog = DialogUtils.showProgressDialog(this, "请稍候")
        // The reply text is read at send time, so whatever is in etContent when the button is
        // tapped is what gets posted.
        RetrofitHelper2.service(GroupService::class.java)
                .topics(currentTid!!, etContent.text.toString()).enqueue(object : Callback<ApiTopics> {
                    override fun onFailure(call: Call<ApiTopics>?, t: Throwable?) {
                        progressDialog.dismiss()
                        evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiTopics>?, response: Response<ApiTopics>?) {
                        progressDialog.dismiss()
                        // Any response, successful or not, reloads the whole feed and hides the
                        // comment bar.
                        onRefresh()
                        llComments.visibility = View.GONE
                    }
                })
    }

    override fun onRefresh() {
        // During a swipe the SwipeRefreshLayout spinner is already showing, so the full loading
        // view is shown only for button or startup loads.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        RetrofitHelper2.service(GroupService::class.java).category(estateId, 0, estateId, 0)
                .enqueue(object : Callback<ApiCategory> {
                    override fun onFailure(call: Call<ApiCategory>?, t: Throwable?) {
                        swipeRefreshLayout.isRefreshing = false
                        evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiCategory>?, response: Response<ApiCategory>?) {
                        swipeRefreshLayout.isRefreshing = false
                        // The !! dereferences can throw on a malformed body; the catch turns that
                        // into a toast and the retry view instead of a crash.
                        try {
                            if (RetrofitHelper2.isSuccess(response!!)) {
                                // An empty or missing topic array shows the empty view and leaves
                                // list holding the previous page, hidden behind that view.
                                if (response.body()?.payload?.topics?.isNotEmpty() == true) {
                                    list = response.body()!!.payload!!.topics!!
                                    evBase.showContentView()
                                    rvList.adapter.notifyDataSetChanged()
                                } else {
                                    evBase.showEmptyView()
                                }
                            } else
                                evBase.showRetryView();
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            evBase.showRetryView()
                        }
                    }
                })
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder =
                SimpleViewHolder(layoutInflater.inflate(R.layout.item_group, parent, false))

        /**
         * A null list gives 0 rows, so the adapter is safe to attach before the first load.
         */
        override fun getItemCount(): Int = list?.size ?: 0

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val view = holder.itemView
            val data = list!![position]
            // Rows are recycled, so the time field is blanked on every bind rather than left from
            // a previous topic.
            view.tvTime.text = ""
            view.tvTitle.text = data.user!!.username
            view.tvDescription.text = data.title
            // Content that is null, empty or equal to this literal hides the image grid.
            if (data.content.isNullOrEmpty() || data.content == "0000000000") {
                view.rvImage.visibility = View.GONE
            } else {
                // content holds image URLs joined by '#'
                val split = data.content!!.split("#")
                view.rvImage.visibility = View.VISIBLE
                view.rvImage.layoutManager = GridLayoutManager(this@GroupActivity, 3)
                // A fresh adapter is attached on each bind, so a recycled row never shows another
                // topic's images.
                view.rvImage.adapter = ImageAdapter(split.toTypedArray())
            }
            if (data.teasers.isNullOrEmpty()) {
                view.rvItem.visibility = View.GONE

            } else {
                view.rvItem.visibility = View.VISIBLE
                view.rvItem.layoutManager = LinearLayoutManager(this@GroupActivity)
                // Teasers are the replies shown under a topic, one line each.
                view.rvItem.adapter = ItemAdapter(data.teasers!!)
            }
            // The listener captures this row's data, so currentTid always names the topic whose
            // link was tapped last.
            view.tvComments.setOnClickListener {
                llComments.visibility = View.VISIBLE
                currentTid = data.tid
                // Clearing the field fires the watcher, which also sets the label back to 取消.
                etContent.setText("")
                tvSend.text = "取消"
            }
        }
    }

    inner class ItemAdapter(var teasers: List<ApiCategory.Payload.Topic.Teaser>) : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun getItemCount(): Int = teasers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder =
                SimpleViewHolder(layoutInflater.inflate(R.layout.item_text_g, parent, false))


        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val v = holder.itemView
            val item = teasers[position]
            // A teaser from user "ann" with content "hi" shows as "ann:hi"; there is no null check
            // on user.
            v.tvItemText.text = "${item.user!!.username}:${item.content}"
        }
    }


    inner class ImageAdapter(val urls: Array<String>) : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun getItemCount(): Int = urls.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder =
                SimpleViewHolder(layoutInflater.inflate(R.layout.item_image, parent, false))


        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val v = holder.itemView
            val s = urls[position]
            // Loading is handed to RetrofitHelper.bitmap with the target view, so the adapter
            // keeps no image state.
            RetrofitHelper.bitmap(s, v.ivPic)
        }
    }

    companion object {
        /**
         * A null estateId reaches onCreate as the default 0.
         */
        fun start(context: Context, estateId: Int?) {
            val intent = Intent(context, GroupActivity::class.java)
            intent.putExtra("estateId", estateId)
            context.startActivity(intent)
        }
    }
}
