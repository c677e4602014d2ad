package com.brivaria.client.activity

import android.view.View
import com.brivaria.client.utils.DatePickerDialogHandler

/**
 * Opens the date picker; BirthdayDateSetListener stores and shows the picked date.
 */
class BirthdayClickListener(val activity: ApplicationInformationActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        DatePickerDialogHandler.show(activity, BirthdayDateSetListener(this))
    }
}
