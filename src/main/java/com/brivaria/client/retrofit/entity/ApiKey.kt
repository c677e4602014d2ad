/*
 * Holds two nullable Int times, a nullable code and a nullable key string.
 */
package com.brivaria.client.retrofit.entity

data class ApiKey(
    var time1:Int?,
    var code:Int?,
    var time:Int?,
    var key:String?
)
