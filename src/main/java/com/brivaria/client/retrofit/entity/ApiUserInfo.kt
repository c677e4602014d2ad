/*
 * Models a user-info response as three nested data classes: a code wrapping Info, which wraps
 * LoginInfo; every property is a nullable var.
 */
package com.brivaria.client.retrofit.entity

data class ApiUserInfo(
        var code: Int?,
        var info: Info?
) {
    data class Info(
            var userId: Int?,
            var username: String?,
            var mobile: String?,
            var createTime: String?,
            var nickname: String?,
            var birthday: String?,
            var sex: Int?,
            var headPic: String?,
            var nodebbId: Int?,
            var nodebbToken: String?,
            var closeTips: Int?,
            var isOnline: Int?,
            var loginInfo: LoginInfo?
    ) {
        /**
         * Holds loginTime as a Long, whereas Info keeps createTime as a String.
         */
        data class LoginInfo(
                var loginTime: Long?,
                var remark: String?
        )
    }
}
