/*
 * Shows the current user's own posts as a pull-to-refresh list, with a base view that switches
 * between loading, content, empty and retry states. onRefresh is the only load path; it is reached
 * from onCreate, from initView, from the swipe gesture and from the retry click. A successful
 * non-empty response is stored in list, and ListAdapter reads that shared field on every bind.
 * Each post row holds two nested RecyclerViews, one with ImageAdapter for the '#'-separated image
 * URLs and one with ItemAdapter for teaser lines.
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
import android.widget.ImageView

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.RetrofitHelper2
import com.brivaria.client.retrofit.entity.ApiCategory
import com.brivaria.client.retrofit.service.GroupService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionBaseViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog

import kotlinx.android.synthetic.main.activity_group.*
import kotlinx.android.synthetic.main.item_group.view.*
import kotlinx.android.synthetic.main.item_text_g.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GroupMYActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Filled from the intent extra in onCreate and passed to every mycategory request, so it must
     * be set before the first onRefresh.
     */
    var estateId: Int = 0

    /**
     * Stays null until the first non-empty successful response; ListAdapter reports zero rows
     * while it is null.
     */
    var list:List<ApiCategory.Payload.Topic>?=null

    companion object {
        fun start(context: Context, estateId: Int?) {
            val intent = Intent(context, GroupMYActivity::class.java)
            intent.putExtra("estateId", estateId)
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        // A missing extra, or a null passed to start, leaves this at 0.
        estateId = intent.getIntExtra("estateId", 0)
        initToolbar("我的发布")
        initView()
        onRefresh()
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
        evBase
                .setHolder(ExceptionBaseViewHolder(this))
                .setOnClickRefresh {
                    onRefresh()
                }
        onRefresh()
        floatingActionButton.visibility=View.GONE
    }

    override fun onRefresh() {
        // The full loading view is shown only when the swipe spinner is not already running, so a
        // pull-to-refresh shows a single indicator.
        if (!swipeRefreshLayout.isRefreshing) evBase.showLoadingView()
        RetrofitHelper2.service(GroupService::class.java)
                .mycategory(estateId, 0, estateId, 0)
                .enqueue(object : Callback<ApiCategory> {
                    override fun onResponse(call: Call<ApiCategory>?, response: Response<ApiCategory>?) {
                        // The spinner is stopped before branching, so every outcome, including an
                        // exception below, ends the refresh.
                        swipeRefreshLayout.isRefreshing = false
                        // The catch also covers the !! dereferences and any adapter error, turning
                        // them into a retry view plus a toast.
                        try {
                            if (RetrofitHelper2.isSuccess(response!!)) {
                                // A null body, payload or topics counts the same as an empty list
                                // and leads to the empty view.
                                if (!response.body()?.payload?.topics.isNullOrEmpty()) {
                                list=response.body()!!.payload!!.topics!!
                                evBase.showContentView()
                                // Needed because the adapter reads list directly and is not given
                                // the new data.
                                rvList.adapter.notifyDataSetChanged()
                            } else {
                                evBase.showEmptyView()
                            }
                            } else evBase.showRetryView()
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            evBase.showRetryView()
                        }
                    }

                    override fun onFailure(call: Call<ApiCategory>?, t: Throwable?) {
                        swipeRefreshLayout.isRefreshing = false
                        evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }
                })
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_group, parent, false))
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.apply {
                // The !! relies on getItemCount returning 0 while list is null, so this bind is
                // never reached then.
                list!![position].apply {
                    tvTime.text = ""
                    tvTitle.text = this.user!!.username
                    tvDescription.text = this.title
                    // content holds the image URLs separated by '#'
                    if (!this.content.isNullOrEmpty()&&this.content!="0000000000"){
                       // For example, "a.jpg#b.jpg" gives two URLs, which fill two cells of the
                       // three-column grid.
                       val str= this.content!!.split("#")
                        rvImage.visibility= View.VISIBLE
                        // A new layout manager and adapter are attached on every bind, so a
                        // recycled row never keeps another post's nested adapter.
                        rvImage.layoutManager=GridLayoutManager(this@GroupMYActivity,3)
                        rvImage.adapter=ImageAdapter(str.toTypedArray())
                    }else{
                        rvImage.visibility= View.GONE
                    }
                    // The else branch hides the nested list again for recycled rows whose new post
                    // has no teasers.
                    if (this.teasers!=null&&this.teasers!!.isNotEmpty()){
                        rvItem.visibility= View.VISIBLE
                        rvItem.layoutManager=LinearLayoutManager(this@GroupMYActivity)
                        rvItem.adapter=ItemAdapter(this.teasers!!)
                    }else{
                        rvItem.visibility= View.GONE
                    }
                    tvDelete.isEnabled=true
                    tvDelete. setOnClickListener {
                    }

                }
            }
        }

    }

    inner class ItemAdapter(var teasers:List<ApiCategory.Payload.Topic.Teaser>):RecyclerView.Adapter<SimpleViewHolder>(){
        override fun getItemCount(): Int =teasers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder =SimpleViewHolder(layoutInflater.inflate(R.layout.item_text_g, parent, false))

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.apply {
                teasers[position].apply {
                    // Builds "name:content"; for example, user "amy" with content "hi" shows
                    // "amy:hi".
                    val s=this.user!!.username+':'+this.content
                    tvItemText.text=s
                }

            }
        }

    }

    inner class ImageAdapter(val urls:Array<String>):RecyclerView.Adapter<SimpleViewHolder>(){
        override fun getItemCount(): Int =urls.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder =SimpleViewHolder(layoutInflater.inflate(R.layout.item_image, parent, false))

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.apply {
                val url = urls[position]
                val imageView=findViewById<ImageView>(R.id.ivPic)
                // Hands the URL and the row's ivPic view to RetrofitHelper.bitmap; it is called
                // for each bind, including on recycled holders.
                RetrofitHelper.bitmap(url, imageView)
            }
        }

    }
}
