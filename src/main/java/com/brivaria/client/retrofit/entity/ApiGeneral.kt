/*
 * Open base class with a nullable status code and message, both starting as null.
 */
package com.brivaria.client.retrofit.entity

open class ApiGeneral {
    var code:Int?=null
    var msg:String?=null
}
