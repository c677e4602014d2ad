/*
 * Writes the date picked in the birthday dialog into the application form and its label as
 * year-month-day with a two-digit month and day, so 1990, 5, 3 gives 1990-05-03.
 */
package com.brivaria.client.activity

import android.app.DatePickerDialog
import android.widget.TextView
import com.brivaria.client.R
import com.brivaria.client.utils.DatePickerDialogHandler

class BirthdayDateSetListener(private val click: BirthdayClickListener) : DatePickerDialogHandler.OnClickListener {
    override fun onClick(dialog: DatePickerDialog?, i: Int, i1: Int, i2: Int) {
        click.activity.applicationInformation.birthday = String.format("%d-%02d-%02d", i, i1, i2)
        click.activity.findViewById<TextView>(R.id.tvBirthday).text = click.activity.applicationInformation.birthday
    }
}
