/*
 * Describes a paged result as nested Parcelable data classes: a code and message wrap a Page,
 * whose list holds Building entries, each with an optional list of Device entries. Every field is
 * nullable and mutable, so readers must handle absent values.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApiBuildingList(
    var code: Int?,
    var page: Page?,
    var msg: String?
) : Parcelable {
    @Parcelize
    data class Page(
        var totalCount: Int?,
        var pageSize: Int?,
        var totalPage: Int?,
        var currPage: Int?,
        var list: List<Building>?
    ) : Parcelable {

        /**
         * deviceList may be null and may also contain null elements, so both levels need checks.
         */
        @Parcelize
        data class Building(
            var estateName: String?,
            var estateId: Int?,
            var alleyName: String?,
            var buildingName: String?,
            var alleyId: Int?,
            var buildingId: Int?,
            var customerType: Int?,
            var expireDate: String?,
            var roomId: Int?,
            var roomNumber: String?,
            var position: String?,
            var houseHoldId: Int?,
            var openDoorTypeList: String?,
            var deviceList: List<Device?>?
        ) : Parcelable {

            /**
             * current is the only field with a default, so callers may omit it, yet it is still
             * parcelled as a constructor property.
             */
            @Parcelize
            data class Device(
                var deviceName: String?,
                var deviceId: String?,
                var deviceStatus: String?,
                var deviceType: Int?,
                var bluetoothName: String?,
                var deviceUuid: String?,
                var onlineStatus: String?,
                var current: Boolean = false
            ) : Parcelable

        }

    }
}
