/*
 * Room-list answer that SelectRoomActivity reads: a status code and a page of rooms with paging
 * counts; Room is Parcelable so it can ride in the check-in broadcast.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApiRoomList(
    var code: Int?,
    var page: Page?
) : Parcelable {
    @Parcelize
    data class Page(
        var totalCount: Int?,
        var pageSize: Int?,
        var totalPage: Int?,
        var currPage: Int?,
        var list: List<Room>?
    ) : Parcelable {
        @Parcelize
        data class Room(
            var roomId: Int?,
            var roomNumber: String?,
            var roomName: String?,
            var buildingName: String?
        ) : Parcelable
    }
}
