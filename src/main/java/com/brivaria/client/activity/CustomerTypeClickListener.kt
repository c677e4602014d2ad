/*
 * Shows the five applicant types in a dialog list and writes the choice into both the activity's
 * form data and its label.
 */
package com.brivaria.client.activity

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.brivaria.client.R

/**
 * Picks the applicant's type. It is stored 1-based, e.g. 业主 as 1 and 临时客人 as 5, the way
 * the household lists read it back.
 */
class CustomerTypeClickListener(private val activity: ApplicationInformationActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val ss = arrayOf("业主", "家人", "代理人", "租客", "临时客人")
        // i is the 0-based row, so 代理人 at row 2 is stored as 3.
        AlertDialog.Builder(activity).setItems(ss) { _, i ->
            activity.applicationInformation.customerType = i + 1
            activity.findViewById<TextView>(R.id.tvCustomerType).text = ss[i]
        }.create().show()
    }
}
