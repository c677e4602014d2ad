/*
 * Models a door log response made of a status code, a nullable list of DoorLogEntity records and a
 * picHost string. Each record is a mutable class with a no-argument constructor, and its fields
 * start as null unless they are given a default.
 */
package com.brivaria.client.retrofit.entity

data class ApiDoorLog(
    var code:Int?,
    var list:List<DoorLogEntity>?,
    var picHost:String?
){
    class DoorLogEntity{
        var _id:String?=null
        var uuid:String?=null
        var mac:String?=null
        var operator:String?=null
        var cardNumber:String?=null
        var position:String?=null
        var operateDate:Long?=null
        var imageNumber:Int?=null
        var remark:String?=null
        var openType:Int?=null
        var openTypeStr:String?=null
        var faceID:String?=null
        var cardType:String?=null
        var sendDirective:String?=null
        var resultDirective:String?=null
        var alleyId:Long?=null
        var userId:Long?=null
        var roomId:Long?=null
        var buildingId:Long?=null
        var estateId:Long?=null
        var doorGuardId:String?=null
        /**
         * score and directiveID are non-null and start at 0 and -1. userType and status are
         * nullable but also start at 0 rather than null.
         */
        var score:Int=0
        var userType:Int?=0
        var status:Int?=0
        var directiveID:Int=-1
    }
}
