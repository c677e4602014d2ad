/*
 * Plain data holder; every field is nullable and mutable, with no validation.
 */
package com.lorrorix.ehealth.retrofit.service

/**
 * Equality and hashing compare all five fields.
 */
data class ApiOpenPassword(
    var time1: Int?,
    var code: Int?,
    var time: Int?,
    var key: String?,
    var msg: String?
)
