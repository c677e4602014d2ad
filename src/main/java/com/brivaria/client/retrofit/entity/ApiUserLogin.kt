/*
 * Response body of the login and register calls: status code, expiry, tokens, an RConifg payload
 * and a message.
 */
package com.brivaria.client.retrofit.entity

import com.brivaria.client.realm.RConifg

data class ApiUserLogin (
        var code: Int?,
        var expire: Long?,
        var nodebbToken: String?,
        var nodebbId: String?,
        var token: String?,
        var data: RConifg?,
        var msg: String?
)
