/*
 * Retrofit interface for the door-access HTTP API. Each method maps to one endpoint and returns an
 * unexecuted Call, which the caller must execute or enqueue. The list methods follow a location
 * hierarchy, and each level is queried by its parent's id: estates by cityCode, alleys by
 * estateId, buildings by alleyId, rooms by buildingId, and households by room index. The door
 * actions take a device id, mac and household id: open and openPassword fetch an ApiOpenPassword,
 * and ready pre-opens with guid and sdid. The log, application and card methods reuse those ids.
 * The list endpoints default to page 1 and limit 1000, and Retrofit leaves null sidx and order out
 * of the query string.
 */
package com.brivaria.client.retrofit.service

import com.brivaria.client.retrofit.entity.ApiAlleyList
import com.brivaria.client.retrofit.entity.ApiApplyList
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.entity.ApiCard
import com.brivaria.client.retrofit.entity.ApiDoorLog
import com.brivaria.client.retrofit.entity.ApiEstateList
import com.brivaria.client.retrofit.entity.ApiExistcityList
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiHouseholdList
import com.brivaria.client.retrofit.entity.ApiReady
import com.brivaria.client.retrofit.entity.ApiRoomList
import com.lorrorix.ehealth.retrofit.service.ApiOpenPassword
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/*
    展示住户，大门扫码授权开门
 */
interface DoorService {

    //    请求参数：
//              deviceId 设备编号
//              fromType 手机app：0  网关：1  智能设备：2  第三方合作：3
    @GET("/api/key")
    fun key(
            @Query("deviceId") deviceId: String,
            @Query("fromType") fromType: Int = 0
    ): Call<ApiBuildingList>

    /**
     * With defaults, estate(5) requests /api/user/estate/list?cityCode=5&page=1&limit=1000, so one
     * page holds up to 1000 estates and no sorting fields are sent.
     */
    @GET("/api/user/estate/list")
    fun estate(
            @Query("cityCode") cityCode: Int,
            @Query("page") page: Int = 1,
            @Query("limit") limit: Int = 1000,
            @Query("sidx") sidx: String? = null,
            @Query("order") order: String? = null): Call<ApiEstateList>

    /**
     * Lists the alleys of one estate, with the same paging defaults and null-omitted sorting as
     * estate.
     */
    @GET("/api/user/alley/list")
    fun alley(
            @Query("estateId") estateId: Int,
            @Query("page") page: Int = 1,
            @Query("limit") limit: Int = 1000,
            @Query("sidx") sidx: String? = null,
            @Query("order") order: String? = null): Call<ApiAlleyList>

    /**
     * alleyId is nullable and defaults to null, so buildingList() with no arguments sends no
     * alleyId filter at all, only page and limit.
     */
    @GET("/api/user/building/list")
    fun buildingList(
            @Query("alleyId") alleyId: Int? = null,
            @Query("page") page: Int = 1,
            @Query("limit") limit: Int = 1000,
            @Query("sidx") sidx: String? = null,
            @Query("order") order: String? = null): Call<ApiBuildingList>

    /**
     * buildingId is required here, unlike alleyId in buildingList, so every room query is scoped
     * to one building.
     */
    @GET("/api/user/room/list")
    fun room(
            @Query("buildingId") buildingId: Int,
            @Query("page") page: Int = 1,
            @Query("limit") limit: Int = 1000,
            @Query("sidx") sidx: String? = null,
            @Query("order") order: String? = null): Call<ApiRoomList>

    /**
     * Has the same query shape and ApiBuildingList result as buildingList but a different path, so
     * one entity parses both responses.
     */
    @GET("/api/user/buildingdata/list")
    fun buildingdata(
            @Query("alleyId") alleyId: Int? = null,
            @Query("page") page: Int = 1,
            @Query("limit") limit: Int = 1000,
            @Query("sidx") sidx: String? = null,
            @Query("order") order: String? = null): Call<ApiBuildingList>

    /**
     * Has no filter parameter, only paging and sorting, so it is the starting point of the
     * hierarchy before any cityCode is known.
     */
    @GET("/api/user/existcity")
    fun existcity(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 1000,
        @Query("sidx") sidx: String? = null,
        @Query("order") order: String? = null): Call<ApiExistcityList>

    /**
     * roomIdx goes into the path, not the query: householdList(12) requests
     * /api/user/room/household/list/12.
     */
    @GET("/api/user/room/household/list/{roomIdx}")
    fun householdList(
            @Path("roomIdx") roomIdx: Int
    ): Call<ApiHouseholdList>

    /**
     * Form-encoded POST. Omitting the last two arguments still sends userType=0 and guid=0, so the
     * body always carries all six fields.
     */
    @FormUrlEncoded
    @POST("/api/device/doorguard/open")
    fun open(
            @Field("roomNumber") roomNumber: String,
            @Field("deviceId") deviceId: String,
            @Field("mac") mac: String,
            @Field("houseHoldId") houseHoldId: Int,
            @Field("userType") userType: Int = 0,
            @Field("guid") guid: String = "0"
    ): Call<ApiOpenPassword>

    //# 参数
    //# 1.智能设备Id: deviceId
    //# 2.mac地址: mac
    //# 3.房间Id: roomId
    //# 4.住户Id: houseHoldId
    //# 5. 住户类型: userType 住户->0， 非住户->1
    @GET("/api/device/key")
    fun openPassword(
        @Query("buildingId") buildingId: Int,
        @Query("roomId") roomId: Int,
        @Query("deviceId") deviceId: String,
        @Query("mac") mac: String,
        @Query("houseHoldId") houseHoldId: Int,
        @Query("userType") userType: Int
    ): Call<ApiOpenPassword>

    /**
     * Only userType is sent. With the default, the request is
     * /api/device/door/log/list?userType=0.
     */
    @GET("/api/device/door/log/list")
    fun openList(
            @Query("userType") userType: Int = 0
    ): Call<ApiDoorLog>

    //预开锁
    @GET("/api/device/doorguard/ready")
    fun ready(
        @Query("guid") guid: String,
        @Query("sdid") sdid: String
    ): Call<ApiReady>

    /**
     * Form POST of a household application. All 20 fields are non-null with no defaults, so the
     * caller must supply both the ids and the names of the estate, alley and building, plus every
     * identity value. The result is only a generic ApiGeneral.
     */
    @FormUrlEncoded
    @POST("/api/user/household/apply")
    fun apply(
            @Field("estateId") estateId: Int,
            @Field("alleyId") alleyId: Int,
            @Field("buildingId") buildingId: Int,
            @Field("roomId") roomId: Int,
            @Field("roomNumber") roomNumber: String,
            @Field("customerType") customerType: Int, //自然人类型 1: 自然人 2:法人
            @Field("name") name: String,
            @Field("sex") sex: String,
            @Field("nation") nation: String,
            @Field("identityCode") identityCode: String,
            @Field("birthday") birthday: String,
            @Field("issuingAuthority") issuingAuthority: String, //证件签发机关
            @Field("identityPeriod") identityPeriod: String,
            @Field("createDate") createDate: String,
            @Field("permanentAddress") permanentAddress: String,
            @Field("estateName") estateName: String,
            @Field("alleyName") alleyName: String,
            @Field("buildingName") buildingName: String,
            @Field("importType") importType: Int, //认证方式 1: 扫码认证 2: 手动认证
            @Field("mobile") mobile: String): Call<ApiGeneral>

    /**
     * Takes no arguments, so which applications come back is not chosen by any parameter of this
     * call.
     */
    @GET("/api/user/household/apply/list")
    fun applyList(): Call<ApiApplyList>

    /**
     * The face is sent as a URL string in a form field, not as file data.
     */
    @FormUrlEncoded
    @POST("/api/landlord/householder/uploadface")
    fun uploadface(
            @Field("faceUrl") faceUrl: String,
            @Field("idCard") idCard: String,
            @Field("buildingId") buildingId: Int,
            @Field("roomNumber") roomNumber: String): Call<ApiGeneral>

    /**
     * Although it reads a card list, this is a form-encoded POST carrying houseHoldId, the same
     * field name used by open and openPassword.
     */
    @FormUrlEncoded
    @POST("/api/user/doorcard/list")
    fun doorcard(
            @Field("houseHoldId") houseHoldId: Int): Call<ApiCard>
}
