/*
 * Holds a response made of a numeric code and a list of application records, each a flat set of
 * nullable personal, residence, identity-document and review fields. Nothing here parses or checks
 * values. Every property is a nullable var, so callers must handle null for any field, including
 * the list itself.
 */
package com.brivaria.client.retrofit.entity

/**
 * As a data class, its equality, hashCode, toString and copy use only code and list. A null list
 * and an empty list are different values, so callers looking for "no results" should test for
 * both.
 */
data class ApiApplyList(
    var code: Int?,
    var list: List<Application>?
){
    /**
     * Nested class, so outside code refers to it as ApiApplyList.Application. Numeric fields such
     * as applyStatus are plain Int? with no listed meanings, and dates are kept as raw strings.
     */
    data class Application(
        var houseHoldId:Int?,
        var deptId:String?,
        var estateId:Int?,
        var alleyId:String?,
        var buildingId:Int?,
        var roomId:Int?,
        var roomNumber:String?,
        var isForeign:String?,
        var mobile:String?,
        var customerType:Int?,
        var liveType:String?,
        var careType:String?,
        var liveDate:String?,
        var hukouType:String?,
        var liveAddress:String?,
        var liveReason:String?,
        var education:String?,
        var liveArea:String?,
        var maritalStatus:String?,
        var politicalType:String?,
        var workUnit:String?,
        var occupation:String?,
        var urgencyContact:String?,
        var urgencyContactPhone:String?,
        var husbandWife:String?, //爱人姓名
        var spouseName:String?,
        var sonCounts:String?, //儿子数量
        var daughterCounts:String?, //女儿数量
        var appAuthOpen:String?,
        var name:String?,
        var sex:String?,
        var nation:String?, //民族
        var identityCode:String?, //身份证号
        var birthday:String?,
        var issuingAuthority:String?, //签发机关
        var identityPeriod:String?, //有效期
        var createDate:String?,
        var permanentAddress:String?, //常住地址
        var liveStatus:String?,
        var estateName:String?,
        var alleyName:String?,
        var buildingName:String?,
        var roomName:String?,
        var expireDate:String?,
        var totalDoorCardNumber:String?,
        var headerPic:String?,
        var portraitLink:String?,
        var identifyType:String?,
        var documentType:String?,
        var importType:String?,
        var im:String?,
        var remark:String?,
        var position:String?,
        var closeTips:String?,
        var leaveDate:String?,
        var province:String?, //省
        var provinceCode:String?,
        var city:String?, //市
        var cityCode:String?,
        var area:String?, //区
        var areaCode:String?,
        var applyStatus:Int?,
        var applyMsg:String?, //未通过原因
        var idCardFront:String?, //身份证正面
        var idCardBack:String?, //身份证反面
        var idCardMiddle:String?, //身份证手持照
        var userId:Int?
    )
}
