package com.brivaria.client.retrofit.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 用户房产信息
 */
@Parcelize
data class ApiUserEstateList(
        var code: Int?,
        var msg: String?,
        var list: List<Estate>?
): Parcelable {
    /**
     * Estate is Parcelable too, so the enclosing list can be written into a Parcel.
     */
    @Parcelize
    data class Estate(
            var estateName: String?,
            var estateId: Int?,
            var nodebbCategoryId: Int?
    ): Parcelable
}
