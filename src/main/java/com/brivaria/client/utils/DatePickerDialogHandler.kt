/*
 * Callers implement OnClickListener rather than the platform listener, and get the dialog back as
 * its first argument.
 */
package com.brivaria.client.utils

import android.app.DatePickerDialog
import android.content.Context
import java.util.Calendar

/**
 * Shows a date picker set to today and hands the picked date on with a 1-based month.
 */
object DatePickerDialogHandler {

    interface OnClickListener {
        /**
         * i is the year, i1 the month (1-12) and i2 the day of the month.
         */
        fun onClick(dialog: DatePickerDialog?, i: Int, i1: Int, i2: Int)
    }

    fun show(context: Context, listener: OnClickListener) {
        // Calendar.MONTH is zero-based, as the dialog expects for its start date, so no shift is
        // made here.
        val calendar = Calendar.getInstance()
        // Declared before construction so the lambda can capture it; it is set by the time a date
        // is picked.
        var dialog: DatePickerDialog? = null
        dialog = DatePickerDialog(context, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            // DatePicker months are zero-based, so March arrives as 2 and is handed on as 3.
            listener.onClick(dialog, year, month + 1, dayOfMonth)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        dialog.show()
    }
}
