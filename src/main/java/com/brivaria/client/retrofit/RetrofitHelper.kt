/*
 * Process-wide holder for one Retrofit instance and one OkHttpClient, plus helpers built on them.
 * init must run before service or uploadFile, since both dereference the lazily built singletons
 * with !!. The client runs CommonInterceptor, which adds token and appKey headers from Realm, then
 * LogInterceptor. It stores cookies that webCookie copies into the WebView. isSuccess checks any
 * response body by reflection and starts re-login on code 401, and the remaining helpers wrap
 * Glide image loading and a multipart upload.
 */
package com.brivaria.client.retrofit

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.SparseArray
import android.webkit.CookieManager
import android.widget.ImageView

import com.brivaria.client.R
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.realm.RConifg
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ReflectUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elvishew.xlog.XLog

import io.realm.Realm

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

import jp.wasabeef.glide.transformations.CropCircleTransformation

import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络请求
 *
 */
object RetrofitHelper {
    const val SCHEME = "https"      //域名前缀
    const val HOST = "api.service-host.example" //地址
    const val PORT = "443"          //端口
    val BASE_URL = System.getProperty("brivaria.api.url", "${SCHEME}://${HOST}:${PORT}/")

    /**
     * Both singletons stay null until init or client runs; service and uploadFile use !! on them
     * and throw if called earlier.
     */
    private var sRetrofit: Retrofit? = null
    private var sOkHttpClient: OkHttpClient? = null
    private val CODE_HEADER = "HTTP状态码："
    /**
     * Label text per HTTP status, e.g. get(404) returns HTTP状态码：404; codes not put here, such as
     * 418, return null.
     */
    private val sCodeArray = SparseArray<String>()

    init {
        sCodeArray.put(100, CODE_HEADER + "100");
        sCodeArray.put(101, CODE_HEADER + "101");
        sCodeArray.put(200, CODE_HEADER + "200");
        sCodeArray.put(201, CODE_HEADER + "201");
        sCodeArray.put(202, CODE_HEADER + "202");
        sCodeArray.put(203, CODE_HEADER + "203");
        sCodeArray.put(204, CODE_HEADER + "204");
        sCodeArray.put(205, CODE_HEADER + "205");
        sCodeArray.put(206, CODE_HEADER + "206");
        sCodeArray.put(300, CODE_HEADER + "300");
        sCodeArray.put(301, CODE_HEADER + "301");
        sCodeArray.put(302, CODE_HEADER + "302");
        sCodeArray.put(303, CODE_HEADER + "303");
        sCodeArray.put(304, CODE_HEADER + "304");
        sCodeArray.put(305, CODE_HEADER + "305");
        sCodeArray.put(306, CODE_HEADER + "306");
        sCodeArray.put(307, CODE_HEADER + "307");
        sCodeArray.put(400, CODE_HEADER + "400");
        sCodeArray.put(401, CODE_HEADER + "401");
        sCodeArray.put(402, CODE_HEADER + "402");
        sCodeArray.put(403, CODE_HEADER + "403");
        sCodeArray.put(404, CODE_HEADER + "404");
        sCodeArray.put(405, CODE_HEADER + "405");
        sCodeArray.put(406, CODE_HEADER + "406");
        sCodeArray.put(407, CODE_HEADER + "407");
        sCodeArray.put(408, CODE_HEADER + "408");
        sCodeArray.put(409, CODE_HEADER + "409");
        sCodeArray.put(410, CODE_HEADER + "410");
        sCodeArray.put(411, CODE_HEADER + "411");
        sCodeArray.put(412, CODE_HEADER + "412");
        sCodeArray.put(413, CODE_HEADER + "413");
        sCodeArray.put(414, CODE_HEADER + "414");
        sCodeArray.put(415, CODE_HEADER + "415");
        sCodeArray.put(416, CODE_HEADER + "416");
        sCodeArray.put(417, CODE_HEADER + "417");
        sCodeArray.put(500, CODE_HEADER + "500");
        sCodeArray.put(501, CODE_HEADER + "501");
        sCodeArray.put(502, CODE_HEADER + "502");
        sCodeArray.put(503, CODE_HEADER + "503");
        sCodeArray.put(504, CODE_HEADER + "504");
        sCodeArray.put(505, CODE_HEADER + "505");
    }

    /**
     * Builds Retrofit only on the first call; later calls, even with another context, keep the
     * first instance and its client.
     */
    fun init(context: Context) {
        if (sRetrofit == null) {
            sRetrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client(context))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
    }

    /**
     * Builds a TLS socket factory around MyTrustManager; if setup throws, the trace is printed and
     * null is returned.
     */
    private fun createSSLSocketFactory(): SSLSocketFactory? {
        var ssfFactory: SSLSocketFactory? = null
        try {
            val sc: SSLContext = SSLContext.getInstance("TLS")
            sc.init(null, arrayOf<TrustManager>(MyTrustManager()), SecureRandom())
            ssfFactory = sc.socketFactory
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ssfFactory
    }

    /**
     * Interceptors run in the order added, so LogInterceptor sees the request after
     * CommonInterceptor has added its headers; cookies are kept in an in-memory
     * java.net.CookieManager.
     */
    fun client(context: Context): OkHttpClient {
        if (sOkHttpClient == null) {
            sOkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .cookieJar(JavaNetCookieJar(java.net.CookieManager()))
                    .addInterceptor(CommonInterceptor())
                    .addInterceptor(LogInterceptor())
                    .build()
        }
        return sOkHttpClient!!
    }

    /**
     * Copies the client's cookies for BASE_URL into the WebView cookie store as one string of
     * cookies joined by ;.
     */
    fun webCookie(context: Context) {
        val cookieJar: CookieJar = client(context).cookieJar()
        val list = cookieJar.loadForRequest(HttpUrl.parse(BASE_URL)!!)
        val sb = StringBuilder()
        list.forEach {
            var cookie = it.toString()
            try {
                //处理cookie日期格式
                val timePattern = ".*expires=(.+?);.*"
                val matcher = Pattern.compile(timePattern).matcher(cookie)
                // Example: sid=a; expires=X; path=/ loses expires=X and becomes sid=a; ; path=/;
                // when expires is the last attribute no ; follows it, so the pattern fails and the
                // cookie is kept whole.
                if (matcher.find()) { //如果有过期时间才处理
                    val time = "expires=" + matcher.group(1)
                    cookie = cookie.replace(time, "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            sb.append(cookie).append(";")
        }
        val cookies = sb.toString()

        //为webview设置Cookie
        CookieManager.getInstance().setCookie(BASE_URL, cookies)
    }

    /**
     * Creates an implementation of the given Retrofit interface; init must have run first.
     */
    fun <T> service(service: Class<T>): T {
        return sRetrofit!!.create(service)
    }

    /**
     * Reads the body's code and msg fields by reflection, so any body type with those fields
     * works; only code 0 counts as success.
     */
    fun isSuccess(response: Response<*>): Boolean {
        val body = response.body()
        if (body == null) {
            ToastUtils.showShort("返回数据为空")
            return false
        }
        try {
            val reflectUtils = ReflectUtils.reflect(body)
            // If code is missing or not an Int, the exception reaches the outer catch, which shows
            // the unknown-error tip and returns false.
            val code = reflectUtils.field("code").get() as Int?
            if (code != null && code == 0) {
                return true
            }
            try {
                // A missing msg field is only logged, so the 401 handling below still runs.
                val msg = reflectUtils.field("msg").get() as String?
                ToastUtils.showShort(msg)
            } catch (e: Exception) {
                XLog.w("", e)
            }
            if (code != null && code == 401) {
                //通知需要重新登录
                val intent = Intent("重新登录")
                val localBroadcastManager = LocalBroadcastManager.getInstance(Utils.getApp())
                // sendBroadcastSync runs the receivers for the 重新登录 action before LoginActivity is
                // started.
                localBroadcastManager.sendBroadcastSync(intent)

                LoginActivity.start(Utils.getApp())
            }
        } catch (e: Exception) {
            TipsUtil.showUnknownError()
            XLog.w("", e)
        }
        return false
    }

    /**
     * Runs for every request of the shared client, adding the saved token and the appKey as
     * headers.
     */
    class CommonInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response? {
            val request = chain.request()
            val url = request.url().newBuilder()
                    .scheme(request.url().scheme())
                    .host(request.url().host())
                    .addQueryParameter("appKey", "YOUR_APP_KEY")
                    .build()

            val realm = Realm.getDefaultInstance()

            // copyFromRealm returns an unmanaged copy whose fields stay readable after
            // realm.close(); with no stored row the token header is sent as an empty string.
            val config = realm.where(RConifg::class.java).findFirst()?.let { realm.copyFromRealm(it) }
            realm.close()

            val newRequestBuilder = request.newBuilder()
                    .method(request.method(), request.body())

            val newRequest = newRequestBuilder
                    .addHeader("token", config?.token?: "")
                    .addHeader("appKey", "YOUR_APP_KEY")
                    .build()
            return chain.proceed(newRequest)
        }

    }

    /**
     * 加载图片
     * @param url 图片地址
     * @param imageView 展示的控件
     * @param defResId 默认图片，负数表示不设置
     */
    fun bitmap(url: String, imageView: ImageView, defResId: Int = R.mipmap.ic_shenqingjilu_298x298) {
        // An empty url does nothing and leaves the view as it is; a negative defResId skips
        // placeholder and error images.
        if (!TextUtils.isEmpty(url)) {
            val builder = Glide.with(imageView.context.applicationContext)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            if (defResId >= 0) builder.placeholder(defResId).error(defResId)
            builder.into(imageView)
        }
    }

    /**
     * 加载图片为圆形图片
     */
    fun circleBitmap(url: String, imageView: ImageView, defResId: Int = R.mipmap.ic_touxiang_140x140) {
        if (!TextUtils.isEmpty(url)) {
            val builder = Glide.with(imageView.context.applicationContext)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(CropCircleTransformation(imageView.context.applicationContext))
            if (defResId >= 0) builder.placeholder(defResId).error(defResId)

            // into is posted to the view's main looper, so circleBitmap may be called off the main
            // thread, unlike bitmap, which calls into directly.
            android.os.Handler(imageView.context.mainLooper)
                    .post { builder.into(imageView) }
        }
    }


    /**
     * 上传文件
     */
    fun uploadFile(file:File, callback: Callback) {
        // MultipartBody类型的请求体
        val builder = MultipartBody.Builder()

        // form中的文件字段，name为file
        builder.addFormDataPart("file", file.name,
                RequestBody.create(MediaType.parse("multipart/form-data; charset=utf-8"), file))
        // 设置类型为表单
        builder.setType(MultipartBody.FORM)

        // Sent through the shared client, so both interceptors add the token header and log the
        // call; the client must already exist.
        val request = Request.Builder()
                .url("${BASE_URL}api/upload")
                .post(builder.build())
                .build()
        // enqueue returns at once; OkHttp invokes the callback on one of its worker threads, not
        // the main thread.
        sOkHttpClient!!.newCall(request).enqueue(callback);
    }
}
