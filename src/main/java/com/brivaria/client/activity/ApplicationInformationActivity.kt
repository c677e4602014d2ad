/*
 * Collects a resident's application for a chosen room and submits it to the door service. The
 * estate, alley, building and room arrive as parcelable intent extras through start. onCreate
 * copies their ids and names into the ApplicationInformation holder. That holder is the form state
 * shared with the separate click listeners and the ID-card callback that fill in gender, nation,
 * birthday and customer type. The user either photographs an ID card, which is uploaded and
 * recognised to pre-fill the form, or types the details by hand. Submit validates the fields,
 * sends one apply request, and on success broadcasts a finish action and closes.
 */
package com.brivaria.client.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivaria.client.Constants
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiAlleyList
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.entity.ApiEstateList
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiRoomList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import java.io.File
import java.io.IOException
import java.util.Date
import okhttp3.Call
import okhttp3.Response
import org.json.JSONObject

class ApplicationInformationActivity : BaseActivity() {
    lateinit var estate: ApiEstateList.Page.Estate
    lateinit var alley: ApiAlleyList.Page.Alley
    lateinit var building: ApiBuildingList.Page.Building
    lateinit var room: ApiRoomList.Page.Room
    /**
     * Shared form state: BirthdayDateSetListener and IdCardCallback write into its fields through
     * this property, and submit reads them back.
     */
    var applicationInformation = ApplicationInformation()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application_information)
        // The extras keyed estateId, alleyId and buildingId carry the whole parcelable objects put
        // there by start, not ids. A missing or null extra throws at the !!, so callers must pass
        // all four non-null.
        estate = intent.getParcelableExtra("estateId")!!
        alley = intent.getParcelableExtra("alleyId")!!
        building = intent.getParcelableExtra("buildingId")!!
        room = intent.getParcelableExtra("room")!!

        initToolbar("填写信息")

        // Ids are force-unwrapped too, so every object must carry its id. Names go through
        // toString, so a null name would become the text null rather than failing.
        applicationInformation.estateId = this.estate.estateId!!
        applicationInformation.alleyId = this.alley.alleyId!!
        applicationInformation.buildingId = this.building.buildingId!!
        applicationInformation.roomId = this.room.roomId!!
        applicationInformation.estateName = this.estate.estateName.toString()
        applicationInformation.alleyName = this.alley.alleyName.toString()
        applicationInformation.buildingName = this.building.buildingName.toString()
        applicationInformation.roomNumber = this.room.roomNumber.toString()

        initView()
    }

    private fun initView() {
        // Photo entry is the panel shown first, matching importType's initial value of 0.
        findViewById<LinearLayout>(R.id.llPhotoEntry).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llManualEntry).visibility = View.GONE

        val ss = arrayOf("拍照上传身份证方式", "手动填写方式")
        // The chosen item index doubles as importType: index 0 shows the photo panel and records
        // 0, and index 1 shows the manual panel and records 1.
        findViewById<LinearLayout>(R.id.llSelectTheInputMethod).setOnClickListener {
            AlertDialog.Builder(this).setItems(ss) { _, i ->
                findViewById<TextView>(R.id.tvSelectTheInputMethod).text = ss[i]
                when (i) {
                    0 -> {
                        findViewById<LinearLayout>(R.id.llPhotoEntry).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llManualEntry).visibility = View.GONE
                        applicationInformation.importType = 0
                    }
                    1 -> {
                        findViewById<LinearLayout>(R.id.llPhotoEntry).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llManualEntry).visibility = View.VISIBLE
                        applicationInformation.importType = 1
                    }
                }
            }.create().show()
        }

        // Opens the album picker for a single image with camera capture allowed; the chosen file
        // is uploaded and the returned url is passed on for ID-card recognition.
        findViewById<ImageView>(R.id.llAddPhotos).setOnClickListener {
            Album.image(this)
                    .singleChoice()
                    .requestCode(1)
                    .camera(true)
                    .columnCount(3)
                    .onResult(Action<ArrayList<AlbumFile>> { _, result ->
                        val dialog: ProgressDialog = DialogUtils.showProgressDialog(this@ApplicationInformationActivity, "请稍候")
                        // One progress dialog covers the loop, and either upload callback
                        // dismisses it.
                        for (albumFile: AlbumFile in result) {
                            RetrofitHelper.uploadFile(File(albumFile.path), object : okhttp3.Callback {
                                override fun onFailure(call: Call?, e: IOException?) {
                                    dialog.dismiss()
                                    TipsUtil.showFailure()
                                    XLog.w("", e)
                                }

                                override fun onResponse(call: Call?, response: Response?) {
                                    dialog.dismiss()
                                    try {
                                        // The upload reply is read as JSON. A missing url field
                                        // yields an empty string and nothing further happens,
                                        // while an unparsable body or a null response lands in the
                                        // catch.
                                        val url: String = JSONObject(response!!.body()!!.string()).optString("url", "")
                                        if (url.isNotEmpty()) {
                                            identificationCard(url)
                                        }
                                    } catch (e: Exception) {
                                        XLog.w("", e)
                                        ToastUtils.showShort("发生错误,请稍后再试")
                                    }
                                }

                            })
                        }
                    })
                    .onCancel(Action<String> { _, _ ->
                    })
                    .start()
        }

        // These listeners receive the activity itself; BirthdayClickListener exposes it so its
        // date listener can write the birthday back.
        findViewById<LinearLayout>(R.id.llGender).setOnClickListener(GenderClickListener(this))
        findViewById<LinearLayout>(R.id.llNation).setOnClickListener(NationClickListener(this))
        findViewById<LinearLayout>(R.id.llBirthday).setOnClickListener(BirthdayClickListener(this))
        findViewById<LinearLayout>(R.id.llCustomerType).setOnClickListener(CustomerTypeClickListener(this))

        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // Name, phone, residence address and ID number must be typed in, and sex, nation,
            // birthday and customer type must be set. customerType -1 and empty strings mean the
            // value was never set, either by the pickers or by ID-card recognition.
            if (findViewById<EditText>(R.id.etName).text.toString().isEmpty() ||
                    findViewById<EditText>(R.id.etPhone).text.toString().isEmpty() ||
                    applicationInformation.customerType == -1 ||
                    findViewById<EditText>(R.id.etPhone).text.toString().isEmpty() ||
                    applicationInformation.sex.isEmpty() ||
                    applicationInformation.nation.isEmpty() ||
                    applicationInformation.birthday.isEmpty() ||
                    findViewById<EditText>(R.id.etResidenceAddress).text.toString().isEmpty() ||
                    findViewById<EditText>(R.id.etIDNumber).text.toString().isEmpty()) {
                ToastUtils.showShort("请将信息填充完整")
                return@setOnClickListener
            }

            // The ID number must match either the 18-character or the 15-character ID card pattern
            // from RegexUtils; passing either check is enough.
            if (!RegexUtils.isIDCard18(findViewById<EditText>(R.id.etIDNumber).text.toString())
                    && !RegexUtils.isIDCard15(findViewById<EditText>(R.id.etIDNumber).text.toString())) {
                ToastUtils.showShort("请输入正确的身份证号码")
                return@setOnClickListener
            }

            val dialog: ProgressDialog = DialogUtils.showProgressDialog(this@ApplicationInformationActivity, "请稍候")
            val service: DoorService = RetrofitHelper.service(DoorService::class.java)
            // Arguments are positional, so their order must match DoorService.apply. The creation
            // time is the current moment in TimeUtils' default pattern. Name, ID number, address
            // and phone come from the edit texts, not the holder.
            service.apply(
                    applicationInformation.estateId,
                    applicationInformation.alleyId,
                    applicationInformation.buildingId,
                    applicationInformation.roomId,
                    applicationInformation.roomNumber,
                    applicationInformation.customerType,
                    findViewById<EditText>(R.id.etName).text.toString(),
                    applicationInformation.sex,
                    applicationInformation.nation,
                    findViewById<EditText>(R.id.etIDNumber).text.toString(),
                    applicationInformation.birthday,
                    applicationInformation.issuingAuthority,
                    applicationInformation.identityPeriod,
                    TimeUtils.date2String(Date(System.currentTimeMillis())),
                    findViewById<EditText>(R.id.etResidenceAddress).text.toString(),
                    applicationInformation.estateName,
                    applicationInformation.alleyName,
                    applicationInformation.buildingName,
                    applicationInformation.importType,
                    findViewById<EditText>(R.id.etPhone).text.toString()
            ).enqueue(object : retrofit2.Callback<ApiGeneral> {
                override fun onFailure(call: retrofit2.Call<ApiGeneral>?, t: Throwable?) {
                    dialog.dismiss()
                    TipsUtil.showFailure()
                    XLog.w("", t)
                }

                override fun onResponse(call: retrofit2.Call<ApiGeneral>?, response: retrofit2.Response<ApiGeneral>?) {
                    dialog.dismiss()
                    try {
                        // The server message is shown whether or not the request succeeded; a null
                        // body throws here and falls through to the generic error toast.
                        ToastUtils.showShort(response!!.body()!!.msg)
                        if (RetrofitHelper.isSuccess(response)) {
                            // The action string is ApplyCheckInActivity's simple class name, so
                            // only local receivers registered under that string get the finish
                            // request before this screen closes itself.
                            val intent = Intent(ApplyCheckInActivity::class.java.simpleName)
                            intent.putExtra("ACTION", Constants.ACTION.ACTION_FINISH)
                            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                            finish()
                        }
                    } catch (e: Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }
            })
        }
    }

    /**
     * Callers may be on OkHttp's worker thread, so the recognition work is posted to the UI
     * thread.
     */
    internal fun identificationCard(url: String) {
        runOnUiThread(IdentificationCardRunnable(this, url))
    }

    /**
     * Mutable holder for the application. customerType starts at -1 and the strings start empty so
     * submit can tell unset values apart. importType is 0 for photo entry and 1 for manual entry,
     * mirroring the panel shown.
     */
    class ApplicationInformation {
        var estateId: Int = 0
        var alleyId: Int = 0
        var buildingId: Int = 0
        var roomId: Int = 0
        var customerType: Int = -1
        var name: String = ""
        var sex: String = ""
        var nation: String = ""
        var identityCode: String = ""
        var birthday: String = ""
        var issuingAuthority: String = ""
        var identityPeriod: String = ""
        var createDate: String = ""
        var permanentAddress: String = ""
        var estateName: String = ""
        var alleyName: String = ""
        var buildingName: String = ""
        var mobile: String = ""
        var roomNumber: String = ""
        var importType: Int = 0
    }

    companion object {
        /**
         * The parameters are nullable, but onCreate force-unwraps each extra, so passing null here
         * makes the new activity throw on creation. The extra keys must stay in step with the ones
         * onCreate reads.
         */
        fun start(context: Context, estate: ApiEstateList.Page.Estate?,
                  alley: ApiAlleyList.Page.Alley?, building: ApiBuildingList.Page.Building?,
                  room: ApiRoomList.Page.Room?) {
            val intent = Intent(context, ApplicationInformationActivity::class.java)
            intent.putExtra("estateId", estate)
            intent.putExtra("alleyId", alley)
            intent.putExtra("buildingId", building)
            intent.putExtra("room", room)
            context.startActivity(intent)
        }
    }
}
