/*
 * Loads the signed-in user's profile into an editable form, lets the user replace the head picture
 * and birth date, and sends the whole form back. onCreate builds the views and wires the click
 * listeners in initView, then calls get, which fills name, phone, picture and gender from the
 * server. The picture and birth date are kept in the url and birthday fields rather than read back
 * from views. Only the upload callback and the date picker set those fields. Save checks every
 * value, posts an update, broadcasts an intent whose action is MineFragment's simple class name,
 * and closes the screen.
 */
package com.brivaria.client.activity

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.DatePicker
import com.brivaria.client.R
import com.brivaria.client.fragment.MineFragment
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiUpload
import com.brivaria.client.retrofit.entity.ApiUserInfo
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.StringUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import kotlinx.android.synthetic.main.activity_personal_data.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.IOException
import java.util.Calendar

class PersonalDataActivity : BaseActivity() {
    /**
     * URL from the latest finished head picture upload. get does not set it, so save is refused
     * until a picture has been uploaded on this screen.
     */
    var url: String? = null
    /**
     * Birth date text built by the date picker listener. Like url, it starts null and is filled
     * only by user action, so a date must be picked before saving.
     */
    var birthday: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_data)
        initToolbar("编辑个人资料")
        initView()
        get()
    }

    /**
     * Requests the current profile asynchronously behind a progress dialog. Both callbacks dismiss
     * the dialog first. A null body, null info or any exception while filling the views is caught,
     * logged and shown as a toast.
     */
    private fun get() {
        val dialog = DialogUtils.showProgressDialog(this@PersonalDataActivity, "请稍候")
        RetrofitHelper.service(UserService::class.java)
                .info()
                .enqueue(object : Callback<ApiUserInfo> {
                    override fun onFailure(call: Call<ApiUserInfo>?, t: Throwable?) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiUserInfo>?, response: Response<ApiUserInfo>?) {
                        dialog.dismiss()
                        try {
                            // When isSuccess rejects the response, nothing is filled and this
                            // callback shows no message.
                            if (RetrofitHelper.isSuccess(response!!)) {
                                // A null headPic becomes an empty string, and that empty string is
                                // still passed to circleBitmap.
                                val headPic = response.body()!!.info!!.headPic ?: ""
                                RetrofitHelper.circleBitmap(headPic, ivHeadPortrait)
                                etName.setText(response.body()!!.info!!.nickname ?: "")
                                etPhone.setText(response.body()!!.info!!.mobile ?: "")
                                etPhone.setText(response.body()!!.info!!.mobile ?: "")

                                // Sex code 1 checks rbSex1 and code 2 checks rbSex2. A null value
                                // (turned into 0) or any other code leaves the group unchecked,
                                // which save later treats as incomplete.
                                var gender = response.body()!!.info!!.sex ?: 0
                                when (gender) {
                                    1 -> rgGender.check(R.id.rbSex1)
                                    2 -> rgGender.check(R.id.rbSex2)
                                }
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
    }

    private fun initView() {
        llHeadPortrait.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens a single-choice picker with the camera enabled and three columns. Request
                // code 1 comes back to onAction but is not read there.
                Album.image(this@PersonalDataActivity)
                        .singleChoice()
                        .requestCode(1)
                        .camera(true)
                        .columnCount(3)
                        .onResult(object : Action<ArrayList<AlbumFile>> {
                            override fun onAction(requestCode: Int, result: ArrayList<AlbumFile>) {
                                // Every item's upload shares this one dialog. Each item starts its
                                // own upload, and url ends up holding the response that finishes
                                // last.
                                val dialog = DialogUtils.showProgressDialog(this@PersonalDataActivity, "请稍候")
                                // Upload the picked image and keep the returned URL for saving
                                for (item: AlbumFile in result) {
                                    RetrofitHelper.uploadFile(File(item.path), object : okhttp3.Callback {
                                        override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                                            dialog.dismiss()
                                            TipsUtil.showFailure()
                                            XLog.w("", e)
                                        }

                                        override fun onResponse(call: okhttp3.Call?, response: okhttp3.Response?) {
                                            dialog.dismiss()
                                            try {
                                                // An OkHttp response body can be read only once, so
                                                // it is parsed straight into ApiUpload. A missing
                                                // url field throws into the catch.
                                                val upload = Gson().fromJson<ApiUpload>(response!!.body()!!.string(), ApiUpload::class.java)
                                                url = upload.url!!
                                                // OkHttp calls back on a worker thread, so the view
                                                // update is posted to the UI thread. The posted
                                                // block reads the url that was set just above.
                                                runOnUiThread(object : Runnable {
                                                    override fun run() {
                                                        RetrofitHelper.bitmap(url!!, ivHeadPortrait)
                                                    }
                                                })
                                            } catch (e: Exception) {
                                                XLog.w("", e)
                                                ToastUtils.showShort("发生错误,请稍后再试")
                                            }
                                        }
                                    })
                                }
                            }
                        })
                        .start()
            }
        })

        llBirthDate.setOnClickListener(object : View.OnClickListener {
            @SuppressLint("SetTextI18n")
            override fun onClick(v: View?) {
                val datePickerDialog = DatePickerDialog(this@PersonalDataActivity, object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        // DatePicker months are zero based. Picking 5 March 2000 gives month 2, so
                        // the string is built from 2000, monthFormat(3) and monthFormat(5), joined
                        // with hyphens.
                        birthday = "$year-${StringUtils.monthFormat(month + 1)}-${StringUtils.monthFormat(dayOfMonth)}"
                        tvBirthDate.text = "${birthday}"
                    }
                }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                datePickerDialog.show()
            }
        })

        btnSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Every value must be present: both text boxes non-empty, an uploaded picture URL,
                // a picked birthday and a checked gender. If any is missing, a toast is shown and
                // nothing is sent.
                if (etName.text.toString().isEmpty() ||
                        etPhone.text.toString().isEmpty() ||
                        url.isNullOrEmpty() ||
                        birthday.isNullOrEmpty() ||
                        rgGender.checkedRadioButtonId == -1) {
                    ToastUtils.showShort("请将信息填充完整")
                    return
                }
                // Any checked button other than rbSex1 is sent as 2, which matches the codes get
                // reads.
                var gender = 2
                if (rgGender.checkedRadioButtonId == R.id.rbSex1) gender = 1
                val dialog = DialogUtils.showProgressDialog(this@PersonalDataActivity, "请稍候")
                RetrofitHelper.service(UserService::class.java)
                        .update(etPhone.text.toString(), etName.text.toString(), birthday!!, gender, url!!)
                        .enqueue(object : Callback<ApiGeneral> {
                            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                                dialog.dismiss()
                                TipsUtil.showFailure()
                                XLog.w("", t)
                            }

                            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                                dialog.dismiss()
                                try {
                                    // Only a successful response notifies listeners and closes the
                                    // screen. Otherwise the form stays open with the entered
                                    // values.
                                    if (RetrofitHelper.isSuccess(response!!)) {
                                        ToastUtils.showShort(response.body()!!.msg ?: "成功")
                                        // The intent action is the string MineFragment, so any
                                        // receiver registered with LocalBroadcastManager for that
                                        // action hears about the saved change.
                                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(MineFragment::class.java.simpleName))
                                        finish()
                                    }
                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        })
            }
        })
    }

    companion object {
        /**
         * Launches the screen with no extras, since it loads its own data in onCreate.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, PersonalDataActivity::class.java))
        }
    }
}
