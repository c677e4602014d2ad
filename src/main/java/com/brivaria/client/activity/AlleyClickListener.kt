/*
 * One listener is made per row, so each holds exactly one alley; the broadcast action is
 * ApplyCheckInActivity's simple name, which that screen's receiver must match to get it.
 */
package com.brivaria.client.activity

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import com.brivaria.client.retrofit.entity.ApiAlleyList

/**
 * Sends the picked alley to ApplyCheckInActivity, then opens the building picker for it.
 */
class AlleyClickListener(adapter: SelectAlleyActivity.ListAdapter, private val item: ApiAlleyList.Page.Alley) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(ApplyCheckInActivity::class.java.simpleName)
        // The alley goes in as an extra under KEY_ALLEYID, so its type must be one that Intent
        // extras accept.
        intent.putExtra(ApplyCheckInActivity.KEY_ALLEYID, item)
        LocalBroadcastManager.getInstance(v.context.applicationContext).sendBroadcast(intent)
        SelectBuildingActivity.start(v.context, item)
    }
}
