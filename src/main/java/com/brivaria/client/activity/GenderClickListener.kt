/*
 * Offers two genders in a dialog list; a choice updates the form data and the shown label
 * together.
 */
package com.brivaria.client.activity

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.brivaria.client.R

/**
 * The picked gender is stored and shown as the same text a recognised ID card gives.
 */
class GenderClickListener(private val activity: ApplicationInformationActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val ss = arrayOf("男", "女")
        // Row 1 stores and shows 女; the dialog closes itself once an item is picked.
        AlertDialog.Builder(activity).setItems(ss) { _, i ->
            activity.applicationInformation.sex = ss[i]
            activity.findViewById<TextView>(R.id.tvGender).text = ss[i]
        }.create().show()
    }
}
