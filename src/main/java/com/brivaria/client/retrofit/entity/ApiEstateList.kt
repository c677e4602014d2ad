/*
 * Estate-list answer: a status code and one page of estates with paging counts; every field may be
 * null, and each type is Parcelable for intents.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApiEstateList(
    var code: Int?,
    var page: Page?
) : Parcelable {
    @Parcelize
    data class Page(
        var totalCount: Int?,
        var pageSize: Int?,
        var totalPage: Int?,
        var currPage: Int?,
        var list: List<Estate>?
    ) : Parcelable {
        @Parcelize
        data class Estate(
            var estateId: Int?,
            var estateName: String?
        ) : Parcelable
    }
}
