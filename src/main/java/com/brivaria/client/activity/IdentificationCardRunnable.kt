/*
 * Starts ID-card recognition for one uploaded picture; the activity and url are fixed when the
 * runnable is made.
 */
package com.brivaria.client.activity

import android.app.ProgressDialog
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils

/**
 * Sends the uploaded card picture's url for recognition while a progress dialog shows;
 * IdCardCallback dismisses it and fills the form.
 */
class IdentificationCardRunnable(val activity: ApplicationInformationActivity, private val url: String) : Runnable {
    override fun run() {
        // This shows a dialog, so run must execute on the main thread; the callback gets the
        // dialog so it can close it.
        val dialog: ProgressDialog = DialogUtils.showProgressDialog(activity, "请稍候")
        RetrofitHelper.service(UserService::class.java)
                .detectidcard(url)
                .enqueue(IdCardCallback(this, dialog))
    }
}
