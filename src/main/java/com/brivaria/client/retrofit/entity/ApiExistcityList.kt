package com.brivaria.client.retrofit.entity

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApiExistcityList(
    var code:Int?,
    var citis:List<Citi>?
):Parcelable{
    /**
     * Citi must itself be Parcelable so the citis list can be written into a parcel.
     */
    @Parcelize
    data class Citi(
        var city:String?,
        var cityCode:Int?,
        var areas:String?
    ):Parcelable
}
