/*
 * Models a paged list of alley records as nested data classes; @Parcelize generates the Parcelable
 * code, so every nested type must also be Parcelable for the outer object to be parceled.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApiAlleyList(
    var code: Int?,
    var page: Page?
) : Parcelable {
    /**
     * All paging fields and the list are nullable, so callers must handle missing values.
     */
    @Parcelize
    data class Page(
        var totalCount: Int?,
        var pageSize: Int?,
        var totalPage: Int?,
        var currPage: Int?,
        var list: List<Alley>?
    ) : Parcelable {
        @Parcelize
        data class Alley(
            var alleyId: Int?,
            var deptId: Int?,
            var alleyName: String?,
            var alleyCode: String?,
            var estateId: Int?,
            var estateName: String?,
            var createDate: String?
        ) : Parcelable
    }
}
