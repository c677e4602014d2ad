/*
 * Lets the applicant pick a nationality from a dialog list built from a string array resource.
 */
package com.brivaria.client.activity

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.brivaria.client.R

/**
 * Picks one of the nationalities in R.array.nations, stored and shown as its text.
 */
class NationClickListener(private val activity: ApplicationInformationActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Read on every click, so the texts follow the current resource configuration, such as the
        // locale.
        val ss = activity.resources.getStringArray(R.array.nations)
        AlertDialog.Builder(activity).setItems(ss) { _, i ->
            activity.applicationInformation.nation = ss[i]
            activity.findViewById<TextView>(R.id.tvNation).text = ss[i]
        }.create().show()
    }
}
