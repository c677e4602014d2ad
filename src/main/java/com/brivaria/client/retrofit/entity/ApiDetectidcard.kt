/*
 * Adds one nullable string, data, to whatever ApiGeneral already carries.
 */
package com.brivaria.client.retrofit.entity

data class ApiDetectidcard(var data:String?) : ApiGeneral(){

}
