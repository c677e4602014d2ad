/*
 * Models a paged response: a result code plus a Page holding paging counters and the list of Card
 * records, with every field nullable, so any value may be missing.
 */
package com.brivaria.client.retrofit.entity

/**
 * 功能描述：门禁卡绑定
 */
data class ApiCard(
    var code: Int?,
    var page: Page?
) {
    /**
     * Besides being empty, list may be null, so callers should check it before iterating.
     */
    data class Page(
        var totalCount: Int?,
        var pageSize: Int?,
        var totalPage: Int?,
        var currPage: Int?,
        var list: List<Card>?
    ) {
        /**
         * cardNumber, roomId, operator and landlordId are typed Any?, so callers must check their
         * runtime type before use.
         */
        data class Card(
            var id: Int?,
            var deptId: Int?,
            var houseHoldId: Int?,
            var cardStatus: Int?,
            var cardType: Int?,
            var createCardDate: String?,
            var expireDate: String?,
            var cardNumber: Any?,
            var houseHoldName: String?,
            var roomId: Any?,
            var authStatus: Int?,
            var authCode: String?,
            var operator: Any?,
            var mobile: String?,
            var createDate: String?,
            var remarks: String?,
            var isCancel: Int?,
            var landlordId: Any?
        )
    }
}
