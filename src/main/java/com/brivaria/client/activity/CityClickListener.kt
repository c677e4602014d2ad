/*
 * Each row's listener carries one city, and the broadcast under KEY_CITY_CODE and the estate
 * picker both get that same object.
 */
package com.brivaria.client.activity

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import com.brivaria.client.retrofit.entity.ApiExistcityList

/**
 * Sends the picked city to ApplyCheckInActivity, then opens the estate picker for it.
 */
class CityClickListener(adapter: SelectCityActivity.ListAdapter, private val item: ApiExistcityList.City) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(ApplyCheckInActivity::class.java.simpleName)
        intent.putExtra(ApplyCheckInActivity.KEY_CITY_CODE, item)
        // The application context reaches the same broadcast manager instance from any screen.
        LocalBroadcastManager.getInstance(v.context.applicationContext).sendBroadcast(intent)
        SelectEstateActivity.start(v.context, item)
    }
}
