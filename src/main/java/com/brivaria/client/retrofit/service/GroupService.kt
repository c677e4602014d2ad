/*
 * Retrofit interface for community forum content: it lists categories for an estate, and it
 * creates, replies to and deletes topics. It also repeats the login endpoint.
 */
package com.brivaria.client.retrofit.service

import com.brivaria.client.retrofit.entity.ApiCategory
import com.brivaria.client.retrofit.entity.ApiTopics
import com.brivaria.client.retrofit.entity.ApiUserLogin
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/*
    加载社区，管理员推送的消息（帖子，文章，文件）
 */
interface GroupService {
    /**
     * estateId and page appear twice, in the path and in the query, as separate arguments. For
     * example, category(3, 1, 3, 1) requests /api/v2/app/category/3/1?estateId=3&page=1.
     */
    @GET("/api/v2/app/category/{estateId}/{page}")
    fun category(
            @Path("estateId") pathEstateId: Int,
            @Path("page") pathPage: Int,
            @Query("estateId") queryEstateId: Int,
            @Query("page") queryPage: Int): Call<ApiCategory>

    /**
     * Has the same four-argument shape as category, on the mycategory path.
     */
    @GET("/api/v2/app/mycategory/{estateId}/{page}")
    fun mycategory(
            @Path("estateId") pathEstateId: Int,
            @Path("page") pathPage: Int,
            @Query("estateId") queryEstateId: Int,
            @Query("page") queryPage: Int): Call<ApiCategory>

    /**
     * cid is the forum category the new topic goes in.
     */
    @FormUrlEncoded
    @POST("/api/v2/topics")
    fun addTopics(
            @Field("cid") cid: Int,
            @Field("content") content: String,
            @Field("title") title: String
    ): Call<ApiTopics>

    /**
     * Posts the content form field to the topic whose id is in the path. Here tid is a String,
     * while addTopics takes cid as an Int.
     */
    @FormUrlEncoded
    @POST("/api/v2/topics/{tid}")
    fun topics(
            @Path("tid") pathTid: String,
            @Field("content") content: String
    ): Call<ApiTopics>

    /**
     * A DELETE with no body that targets the same String tid as topics.
     */
    @DELETE("/api/v2/topics/{tid}")
    fun delTopics(
            @Path("tid") pathTid: String
    ): Call<ApiTopics>

    /**
     * Has the same endpoint, fields and ApiUserLogin result as UserService.login.
     */
    @FormUrlEncoded
    @POST("/api/user/login")
    fun login(
            @Field("mobile") mobile: String,
            @Field("password") password: String)
            : Call<ApiUserLogin>
}
