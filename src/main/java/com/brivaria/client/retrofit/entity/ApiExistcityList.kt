package com.brivaria.client.retrofit.entity

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApiExistcityList(
    var code:Int?,
    var citis:List<City>?
):Parcelable{
    /**
     * City must itself be Parcelable so the citis list can be written into a parcel.
     */
    @Parcelize
    data class City(
        var city:String?,
        var cityCode:Int?,
        var areas:String?
    ):Parcelable
}
