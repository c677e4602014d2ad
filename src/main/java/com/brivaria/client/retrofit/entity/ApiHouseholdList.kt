/*
 * Household-list answer; customerType holds the 1-based type number the applicant form stores, and
 * any field may be null.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApiHouseholdList(
    var code: Int?,
    var msg: String?,
    var list: List<Household>?
) : Parcelable {
    @Parcelize
    data class Household(
        var name: String?,
        var customerType: Int?,
        var identityCode: String?,
        var buildingId: Int?,
        var roomNumber: String?
    ) : Parcelable
}
