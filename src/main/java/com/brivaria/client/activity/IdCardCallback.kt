/*
 * Handles the ID-card recognition reply for the application form. The reply is processed on the
 * activity's UI thread. A successful reply's JSON is read for six card fields, which fill the
 * form's edit texts, its labels and the shared ApplicationInformation. The manual-entry panel is
 * then shown so the user can review the values.
 */
package com.brivaria.client.activity

import android.app.ProgressDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.brivaria.client.R
import com.brivaria.client.retrofit.entity.ApiDetectidcard
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IdCardCallback(private val runnable: IdentificationCardRunnable, private val dialog: ProgressDialog) : Callback<ApiDetectidcard> {
    override fun onFailure(call: Call<ApiDetectidcard>?, t: Throwable?) {
        dialog.dismiss()
        TipsUtil.showFailure()
    }

    override fun onResponse(call: Call<ApiDetectidcard>?, response: Response<ApiDetectidcard>?) {
        // All of the handling, including dismissing the dialog, is posted to the UI thread because
        // it touches views.
        runnable.activity.runOnUiThread {
            try {
                dialog.dismiss()
                val code: Int? = response?.body()?.code
                // Only code 0 counts as success. A null response or body gives a null code, and
                // the reply is ignored apart from closing the dialog.
                if (code != null && code == 0) {
                    val data: String = response!!.body()!!.data!!
                    val wordsResult = JSONObject(data).optJSONObject("words_result")
                    if (wordsResult == null) {
                        ToastUtils.showShort("识别失败")
                        return@runOnUiThread
                    }
                    XLog.d(wordsResult.toString())

                    // Each field is looked up by its card label, and optJSONObject returns null
                    // for an absent label, so the next call throws and the catch skips the rest.
                    // Because all six reads come before any write, the form stays unchanged in
                    // that case.
                    val name: String = wordsResult.optJSONObject("姓名").optString("words")
                    val nation: String = wordsResult.optJSONObject("民族").optString("words")
                    val address = wordsResult.optJSONObject("住址").optString("words")
                    val idNumber = wordsResult.optJSONObject("公民身份号码").optString("words")
                    val birth = wordsResult.optJSONObject("出生").optString("words")
                    val gender = wordsResult.optJSONObject("性别").optString("words")
                    runnable.activity.findViewById<EditText>(R.id.etName).setText(name)
                    runnable.activity.findViewById<EditText>(R.id.etIDNumber).setText(idNumber)
                    runnable.activity.findViewById<EditText>(R.id.etResidenceAddress).setText(address)
                    runnable.activity.findViewById<TextView>(R.id.tvNation).text = nation
                    runnable.activity.applicationInformation.nation = nation
                    runnable.activity.findViewById<TextView>(R.id.tvGender).text = gender
                    runnable.activity.applicationInformation.sex = gender
                    // The card gives the birth date as yyyyMMdd, so 19900503 is parsed and
                    // reformatted to 1990-05-03, the same shape the birthday picker writes.
                    val date: Date? = TimeUtils.string2Date(birth, SimpleDateFormat("yyyyMMdd"))
                    runnable.activity.applicationInformation.birthday = TimeUtils.date2String(date, SimpleDateFormat("yyyy-MM-dd"))
                    runnable.activity.findViewById<TextView>(R.id.tvBirthday).text = runnable.activity.applicationInformation.birthday
                    runnable.activity.findViewById<LinearLayout>(R.id.llPhotoEntry).visibility = View.GONE
                    runnable.activity.findViewById<LinearLayout>(R.id.llManualEntry).visibility = View.VISIBLE
                    // Recognition ends on the manual panel with importType 1, so the submitted
                    // type matches the panel shown.
                    runnable.activity.applicationInformation.importType = 1
                }
            } catch (e: Exception) {
                XLog.w("", e)
            }
        }
    }

}
