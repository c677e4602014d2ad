/*
 * Carries an upload result as a nullable numeric code and URL.
 */
package com.brivaria.client.retrofit.entity

data class ApiUpload(
        var code: Int?,
        var url: String?
)
