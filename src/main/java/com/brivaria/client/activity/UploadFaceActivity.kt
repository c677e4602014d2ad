/*
 * Lets a user pick or shoot one face photo for a household member, upload it, then register it as
 * that member's face with the door service. Picking an image starts a file upload whose JSON reply
 * gives a URL, kept in the url field. The submit button reads that field and sends it with the
 * household's identity code, building id and room number. The upload must finish before
 * submitting; until then submit only shows a prompt. After a successful registration the activity
 * sends a local broadcast and closes.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.widget.Button
import android.widget.ImageView
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiHouseholdList
import com.brivaria.client.retrofit.entity.ApiUpload
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import java.io.File
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 上传人脸
 */

class UploadFaceActivity : BaseActivity() {

    /**
     * Household passed in by start() and read in onCreate; submit dereferences its identity code,
     * building id and room number with !!, so all must be non-null by then.
     */
    var item: ApiHouseholdList.Household? = null
    /**
     * Set only by a successful photo upload, and a later upload overwrites it; submit refuses to
     * proceed while it is null or empty.
     */
    var url: String? = null

    companion object {
        /**
         * Stores the household under the same key that onCreate reads back as a Parcelable.
         */
        fun start(context: Context, item: ApiHouseholdList.Household) {
            Intent(context, UploadFaceActivity::class.java).apply {
                putExtra("apihousehold", item)
                context.startActivity(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_face)
        item = intent.getParcelableExtra("apihousehold")
        initToolbar("注册人脸")

        findViewById<ImageView>(R.id.ivPic).setOnClickListener {
            // The album opens in single-choice mode with the camera enabled, so result normally
            // holds one file, though the loop below uploads every entry it gets.
            Album.image(this)
                    .singleChoice()
                    .requestCode(1)
                    .camera(true)
                    .columnCount(3)
                    .onResult(object : Action<ArrayList<AlbumFile>> {
                        override fun onAction(requestCode: Int, result: ArrayList<AlbumFile>) {
                            // One progress dialog is shared by the uploads, and each callback
                            // dismisses it whether the upload succeeds or fails.
                            val dialog = DialogUtils.showProgressDialog(this@UploadFaceActivity,"请稍候")
                            for (file in result) {
                                //上传人脸图片
                                RetrofitHelper.uploadFile(File(file.path), object : okhttp3.Callback {
                                    override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                                        dialog.dismiss()
                                        TipsUtil.showFailure()
                                        XLog.w("", e)
                                    }

                                    override fun onResponse(call: okhttp3.Call?, response: okhttp3.Response?) {
                                        dialog.dismiss()
                                        try {
                                            // A null response, body or url throws inside this try
                                            // and lands in the catch, leaving url unchanged.
                                            val upload = Gson().fromJson<ApiUpload>(response!!.body()!!.string(), ApiUpload::class.java)
                                            url = upload.url!!
                                            // OkHttp calls back off the main thread, so the
                                            // success toast is posted to the UI thread.
                                            runOnUiThread {
                                                ToastUtils.showShort("上传成功")
                                            }


                                        } catch (e: Exception) {
                                            XLog.w("", e)
                                            ToastUtils.showShort("发生错误,请稍后再试")
                                        }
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

        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // An empty string counts the same as no upload, e.g. url = "" leads to the prompt in
            // the else branch.
            if (url != null && !url!!.isEmpty()) {
                val dialog = DialogUtils.showProgressDialog(this,"请稍候")
                RetrofitHelper.service(DoorService::class.java)
                        .uploadface(url!!, item!!.identityCode!!, item!!.buildingId!!, item!!.roomNumber!!)
                        .enqueue(object : Callback<ApiGeneral> {
                            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                                dialog.dismiss()
                                TipsUtil.showFailure()
                                XLog.w("", t)
                            }

                            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                                dialog.dismiss()
                                try {
                                    // Only a reply accepted by RetrofitHelper.isSuccess shows the
                                    // server message (or the default), notifies listeners and
                                    // closes; any other reply just removes the dialog.
                                    if (RetrofitHelper.isSuccess(response!!)) {
                                        ToastUtils.showShort(response.body()!!.msg ?: "成功")
                                        // The action string is HouseholdsActivity's simple class
                                        // name, so a receiver registered for that action is told
                                        // the registration finished.
                                        LocalBroadcastManager.getInstance(applicationContext)
                                                .sendBroadcast(Intent(HouseholdsActivity::class.java.simpleName))
                                        finish()
                                    }
                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        })
            } else {
                ToastUtils.showShort("请先点击上面的加号上传照片")
            }
        }
    }
}
