/*
 * One listener is made per row and keeps that row's building; the broadcast reaches only receivers
 * registered with the process's LocalBroadcastManager for ApplyCheckInActivity's simple name.
 */
package com.brivaria.client.activity

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import com.brivaria.client.retrofit.entity.ApiBuildingList

/**
 * Sends the picked building to ApplyCheckInActivity, then opens the room picker for it.
 */
class BuildingClickListener(adapter: SelectBuildingActivity.ListAdapter, private val item: ApiBuildingList.Page.Building) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(ApplyCheckInActivity::class.java.simpleName)
        intent.putExtra(ApplyCheckInActivity.KEY_BUILDINGID, item)
        // LocalBroadcastManager delivers within this process only.
        LocalBroadcastManager.getInstance(v.context.applicationContext).sendBroadcast(intent)
        SelectRoomActivity.start(v.context, item)
    }
}
