/*
 * Lets the user write a new topic for the group id passed in the intent, attach up to nine images,
 * and post it. Tapping the grid's add tile opens an image picker and uploads each chosen file at
 * once. Each successful upload adds its returned url to the shared urls list, and every upload
 * reports to checkProgress, which refreshes the grid once all uploads of that pick have answered.
 * The publish menu item then sends the joined urls and the text in one addTopics call, and on
 * success closes the screen and sends a local broadcast.
 */
package com.brivaria.client.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.RetrofitHelper2
import com.brivaria.client.retrofit.entity.ApiTopics
import com.brivaria.client.retrofit.entity.ApiUpload
import com.brivaria.client.retrofit.service.GroupService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import kotlinx.android.synthetic.main.activity_article.*
import kotlinx.android.synthetic.main.item_image.view.*
import java.io.File
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ArticleActivity : BaseActivity() {
    companion object {
        /**
         * Starts the screen for a group; onCreate reads cid back under the same "cid" key,
         * defaulting to 0 when it is absent.
         */
        fun start(context: Context, cid: Int) {
            val intent = Intent(context, ArticleActivity::class.java)
            intent.putExtra("cid", cid)
            context.startActivity(intent)
        }
    }

    var cid = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article)
        cid = intent.getIntExtra("cid", 0)
        initToolbar("发表新主题")
        initView()
    }

    private fun initView() {
        rvImage.layoutManager = GridLayoutManager(this, 3)
        rvImage.adapter = ImageAdapter()
    }

    /**
     * Urls returned by the upload server, in the order their uploads answered; both the grid and
     * the publish request read this list, and nothing here removes entries from it.
     */
    val urls = ArrayList<String>()

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.portkeys_fragment2, menu)
        // Reuses another menu resource and relabels its item, so onOptionsItemSelected matches on
        // that item's id.
        menu?.findItem(R.id.itemShenQin)?.title = "发布"
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.itemShenQin -> {
                save()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun save() {
        if (etContent.text.toString().length == 0) {
            ToastUtils.showShort("请至少输入10个字符")
            return
        }
        // Uploaded image urls joined by '#', without the trailing separator
        val imageUrls = if (urls.isEmpty()) "0000000000" else {
            var string = ""
            urls.forEach {
                string += "$it#"
            }
            // Drops the last '#': urls ["a", "b"] build "a#b#", whose lastIndex is 3, and
            // substring(0, 3) yields "a#b".
            string.substring(0, string.lastIndex)
        }
        val progressDialog = DialogUtils.showProgressDialog(this, "请稍候")
        RetrofitHelper2.service(GroupService::class.java).addTopics(cid, imageUrls, etContent.text.toString()).enqueue(object : Callback<ApiTopics> {
            override fun onFailure(call: Call<ApiTopics>?, t: Throwable?) {
                progressDialog.dismiss()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiTopics>?, response: Response<ApiTopics>?) {
                progressDialog.dismiss()
                try {
                    // The response!! and the success check sit inside the try, so a null response
                    // or an exception from isSuccess shows a toast instead of escaping the
                    // callback.
                    if (RetrofitHelper2.isSuccess(response!!)) {
                        finish()
                        // Finishes before notifying; the broadcast's action is GroupActivity's
                        // simple class name, so it reaches only receivers registered for that
                        // exact action.
                        LocalBroadcastManager.getInstance(this@ArticleActivity).sendBroadcast(Intent(GroupActivity::class.java.simpleName))
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }
        })
    }

    inner class ImageAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        /**
         * picSize is the number of files in the current pick and processed counts their finished
         * uploads; processed changes only inside checkProgress's UI-thread block.
         */
        var picSize = 0
        var processed = 0
        var progressDialog: ProgressDialog? = null
        /**
         * One extra tile for adding images until nine urls exist: 3 urls give 4 items, the last
         * being the add tile; at 9 urls the count stays 9, so no position equals urls.size.
         */
        override fun getItemCount(): Int {
            return if (urls.size != 9)
                urls.size + 1
            else 9
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_image, parent, false))
        }

        /**
         * Called once per upload, from exactly one of its two callbacks; posting the increment to
         * the UI thread keeps concurrent uploads from racing on the counter. When processed
         * reaches picSize, the counter resets for the next pick, the dialog closes and the grid is
         * rebuilt.
         */
        fun checkProgress() {
            runOnUiThread {
                processed++
                if (processed >= picSize) {
                    processed = 0
                    progressDialog?.dismiss()
                    notifyDataSetChanged()
                }
            }
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            // The add tile follows the urls (none at nine); earlier positions index into urls.
            if (position == urls.size) {
                itemView.ivPic.setImageResource(R.mipmap.ic_tianjia_230x230)
                itemView.ivPic.setOnClickListener {
                    // selectCount keeps the total at nine: with 3 urls itemCount is 4, so 10 - 4 =
                    // 6 more images may be chosen.
                    Album.image(this@ArticleActivity)
                            .multipleChoice()
                            .requestCode(1)
                            .camera(true)
                            .columnCount(3)
                            .selectCount(10 - itemCount)
                            .onResult(object : Action<ArrayList<AlbumFile>> {
                                override fun onAction(requestCode: Int, result: ArrayList<AlbumFile>) {
                                    progressDialog = DialogUtils.showProgressDialog(this@ArticleActivity, "请稍候")
                                    picSize = result.size
                                    for (file in result) {
                                        // Uploads run in parallel, one per chosen file, and each
                                        // answers on an OkHttp thread.
                                        RetrofitHelper.uploadFile(File(file.path), object : okhttp3.Callback {
                                            override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                                                checkProgress()
                                                TipsUtil.showFailure()
                                                XLog.w("", e)
                                            }

                                            override fun onResponse(call: okhttp3.Call?, response: okhttp3.Response?) {
                                                try {
                                                    val url = Gson().fromJson(response?.body()!!.string(), ApiUpload::class.java).url!!
                                                    // Added on the UI thread, as the uploads answer on several threads at once.
                                                    runOnUiThread { urls.add(url) }
                                                } catch (e: Exception) {
                                                    XLog.w("", e)
                                                    ToastUtils.showShort("发生错误,请稍后再试")
                                                }
                                                // Runs after the runOnUiThread add above has been
                                                // posted, so on the UI thread the url is added
                                                // before this upload is counted, and the final
                                                // refresh includes it.
                                                checkProgress()
                                            }
                                        })
                                    }
                                }
                            })
                            .onCancel(object : Action<String> {
                                override fun onAction(requestCode: Int, result: String) {
                                }
                            })
                            .start()

                }
            } else {
                // Tiles before the add tile show the uploaded image at that url.
                RetrofitHelper.bitmap(urls[position], itemView.ivPic)
                itemView.setOnClickListener { }
            }
        }
    }
}
