/*
 * Retrofit interface for account management: login and registration, SMS-style auth codes,
 * password reset, profile read and update, bound estates, ID card detection and message tips.
 */
package com.brivaria.client.retrofit.service

import com.brivaria.client.retrofit.entity.ApiDetectidcard
import com.brivaria.client.retrofit.entity.ApiGeneral
import com.brivaria.client.retrofit.entity.ApiUserEstateList
import com.brivaria.client.retrofit.entity.ApiUserInfo
import com.brivaria.client.retrofit.entity.ApiUserLogin
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/*
    用户账号信息管理
 */
interface UserService {
    /**
     * Credentials travel as form fields in the POST body, not in the URL. The ApiUserLogin reply
     * carries the token and expire values.
     */
    @FormUrlEncoded
    @POST("/api/user/login")
    fun login(
            @Field("mobile") mobile: String,
            @Field("password") password: String)
            : Call<ApiUserLogin>

    //type:  1 注册  2 忘记密码  3 图片验证码  4绑定与登录
    @GET("/api/authcode")
    fun authcode(
            @Query("mobile") mobile: String,
            @Query("type") type: Int): Call<ApiGeneral>

    /**
     * authCode comes from authcode; the comment above authcode lists type 2 for a forgotten
     * password.
     */
    @FormUrlEncoded
    @POST("/api/user/password")
    fun password(
            @Field("mobile") mobile: String,
            @Field("password") password: String,
            @Field("authCode") authCode: String)
            : Call<ApiGeneral>

    /**
     * Also returns ApiUserLogin, so a successful registration yields the same token fields as
     * login. The comment above authcode lists type 1 for registration.
     */
    @FormUrlEncoded
    @POST("/api/user/register")
    fun register(
            @Field("mobile") mobile: String,
            @Field("password") password: String,
            @Field("authCode") authCode: String)
            : Call<ApiUserLogin>

    /**
     * Takes no parameters, so which user is returned is not chosen by this call's arguments.
     */
    @GET("/api/user/info")
    fun info(): Call<ApiUserInfo>

    /**
     * Takes no parameters and returns the estates bound to the account.
     */
    @GET("/api/user/bind/estate/list")
    fun estateList(): Call<ApiUserEstateList>

    /**
     * All five fields are required. Here sex is an Int, while DoorService.apply takes sex as a
     * String.
     */
    @FormUrlEncoded
    @POST("/api/user/update")
    fun update(
        @Field("mobile") mobile: String,
        @Field("nickname") nickname: String,
        @Field("birthday") birthday: String,
        @Field("sex") sex: Int,
        @Field("headPic") headPic: String)
        : Call<ApiGeneral>

    /**
     * A GET with image as a query parameter, so the whole image string is placed in the request
     * URL.
     */
    @GET("/api/user/detectidcard")
    fun detectidcard(
            @Query("image") image: String): Call<ApiDetectidcard>

    //type:  安防数量提醒 1   文明星级更新提醒 2  挂牌提醒 3  事件进度提醒  4  工单进度提醒 5
    @FormUrlEncoded
    @POST("/api/user/msg/tips")
    fun tips(
            @Field("tipsType") tipsType: Int,
            @Field("roomId") roomId: String): Call<ApiGeneral>
}
