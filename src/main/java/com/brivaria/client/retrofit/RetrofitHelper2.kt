/*
 * Sets up one shared OkHttp client and Retrofit instance for the server at BASE_URL, with helpers
 * for checking responses, loading images and uploading files. client() builds the OkHttpClient
 * lazily, and init() wraps it in Retrofit. service() and uploadFile() read those fields with `!!`,
 * so init() (or client() for uploads) must run first. Every request passes through
 * CommonInterceptor and then LogInterceptor. webCookie() copies the client's cookies into the
 * WebView cookie store so pages share the API session.
 */
package com.brivaria.client.retrofit

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.SparseArray
import android.webkit.CookieManager
import android.widget.ImageView
import com.brivaria.client.R
import com.brivaria.client.realm.RConifg
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.ReflectUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elvishew.xlog.XLog
import io.realm.Realm
import jp.wasabeef.glide.transformations.CropCircleTransformation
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
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object RetrofitHelper2 {

    const val SCHEME = "http"

    const val HOST = "203.0.113.10"

    const val PORT = "4557"
    val BASE_URL = System.getProperty("brivaria.forum.url", SCHEME + "://" + HOST + ":" + PORT + "/")

    private val CODE_HEADER = "HTTP状态码："

    /**
     * Maps status codes to labels made of CODE_HEADER plus the number, e.g. 404 becomes
     * CODE_HEADER + "404". It is built on first access, and looking up a code not listed (such as
     * 418) gives null from SparseArray.get.
     */
    private val sCodeArray by lazy {
        SparseArray<String>()
                .apply {
                    put(100, CODE_HEADER + "100")
                    put(101, CODE_HEADER + "101")
                    put(200, CODE_HEADER + "200")
                    put(201, CODE_HEADER + "201")
                    put(202, CODE_HEADER + "202")
                    put(203, CODE_HEADER + "203")
                    put(204, CODE_HEADER + "204")
                    put(205, CODE_HEADER + "205")
                    put(206, CODE_HEADER + "206")
                    put(300, CODE_HEADER + "300")
                    put(301, CODE_HEADER + "301")
                    put(302, CODE_HEADER + "302")
                    put(303, CODE_HEADER + "303")
                    put(304, CODE_HEADER + "304")
                    put(305, CODE_HEADER + "305")
                    put(306, CODE_HEADER + "306")
                    put(307, CODE_HEADER + "307")
                    put(400, CODE_HEADER + "400")
                    put(401, CODE_HEADER + "401")
                    put(402, CODE_HEADER + "402")
                    put(403, CODE_HEADER + "403")
                    put(404, CODE_HEADER + "404")
                    put(405, CODE_HEADER + "405")
                    put(406, CODE_HEADER + "406")
                    put(407, CODE_HEADER + "407")
                    put(408, CODE_HEADER + "408")
                    put(409, CODE_HEADER + "409")
                    put(410, CODE_HEADER + "410")
                    put(411, CODE_HEADER + "411")
                    put(412, CODE_HEADER + "412")
                    put(413, CODE_HEADER + "413")
                    put(414, CODE_HEADER + "414")
                    put(415, CODE_HEADER + "415")
                    put(416, CODE_HEADER + "416")
                    put(417, CODE_HEADER + "417")
                    put(500, CODE_HEADER + "500")
                    put(501, CODE_HEADER + "501")
                    put(502, CODE_HEADER + "502")
                    put(503, CODE_HEADER + "503")
                    put(504, CODE_HEADER + "504")
                    put(505, CODE_HEADER + "505")
                }

    }

    /**
     * Runs only while sRetrofit is null, so later calls keep the first instance and its client.
     */
    fun init(context: Context) {
        if (sRetrofit == null) {
            sRetrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client(context))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
        }
    }

    /**
     * The same client instance backs Retrofit and uploadFile, so both share its cookie jar and
     * interceptors.
     */
    private var sOkHttpClient: OkHttpClient? = null
    private var sRetrofit: Retrofit? = null
    /**
     * Interceptors run in the order they are added, so LogInterceptor sees the request after
     * CommonInterceptor has added its parameters and header. The jar wraps an in-memory
     * java.net.CookieManager, so cookies last only as long as this client.
     */
    fun client(context: Context): OkHttpClient {
        if (sOkHttpClient == null) {

            sOkHttpClient = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
                    .cookieJar(JavaNetCookieJar(java.net.CookieManager()))
                    .addInterceptor(CommonInterceptor())
                    .addInterceptor(LogInterceptor())
                    .build()

        }
        return sOkHttpClient!!
    }

    /**
     * Takes the cookies the jar would send to BASE_URL and joins them with ";" into a single
     * setCookie call for that URL.
     */
    fun webCookie(context: Context) {
        val cookieStore = RetrofitHelper2.client(context).cookieJar()

        val cookies = cookieStore.loadForRequest(HttpUrl.parse(BASE_URL)!!)
        val cookiebuilder = StringBuilder()
        for (cookie in cookies) {
            var cookiestr = cookie.toString()
            // Strip the expires attribute before handing the cookie to the WebView
            try {
                // The reluctant group stops at the first ";" after "expires=". For "sid=a;
                // expires=X; path=/" it captures "X", which leaves "sid=a; ; path=/". An expires
                // value with no later ";" does not match, and the cookie is passed on unchanged.
                val p = Pattern.compile(".*expires=(.+?);.*")
                val m = p.matcher(cookiestr)
                if (m.find()) {
                    cookiestr = cookiestr.replace("expires=" + m.group(1), "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            cookiebuilder.append(cookiestr).append(";")
        }
        CookieManager.getInstance().setCookie(BASE_URL, cookiebuilder.toString())
    }

    /**
     * Relies on init() having created sRetrofit; each call makes a new Retrofit proxy for the
     * interface.
     */
    fun <T> service(service: Class<T>): T {
        return sRetrofit!!.create(service)
    }

    /**
     * The body must have a String field named "code" equal to "ok". A null body shows a toast and
     * returns false. Any other code, including null, shows the body's "msg" field, and if "msg"
     * cannot be read that is only logged. A missing or non-String "code" field throws inside
     * reflection, which ends in the generic error tip and false.
     */
    fun isSuccess(response: Response<*>): Boolean {
        val body = response.body()
        if (body == null) {
            ToastUtils.showShort("返回数据为空")
            return false
        }
        try {
            val reflect = ReflectUtils.reflect(body)
            val code = reflect.field("code").get<String>()
            if (code != "ok") {
                try {
                    val msg = reflect.field("msg").get<String>()
                    ToastUtils.showShort(msg)
                } catch (e: Exception) {
                    XLog.w("", e)
                }
                return false
            }
        } catch (e: Exception) {
            TipsUtil.showUnknownError()
            XLog.w("", e)
            return false
        }
        return true

    }

    /**
     * An empty url returns before Glide is called, so the view keeps whatever it already showed. A
     * negative defResId skips both placeholder and error images. DiskCacheStrategy.ALL caches both
     * the source and the transformed result.
     */
    fun bitmap(url: String, imageView: ImageView, defResId: Int = R.mipmap.ic_shenqingjilu_298x298) {
        if (TextUtils.isEmpty(url)) return
        val builder = Glide
                .with(imageView.context.applicationContext)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
        if (defResId >= 0) {
            builder.placeholder(defResId).error(defResId)
        }
        builder.into(imageView)
    }


    /**
     * Same checks as bitmap, plus a circular crop. The request is built on the calling thread, but
     * into() is posted to the view's main looper, so this can be called from a background thread.
     */
    fun circleBitmap(url: String, imageView: ImageView, defResId: Int = R.mipmap.ic_touxiang_140x140) {
        if (TextUtils.isEmpty(url)) return
        val builder = Glide
                .with(imageView.context.applicationContext)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(CropCircleTransformation(imageView.context.applicationContext))
        if (defResId >= 0) {
            builder.placeholder(defResId).error(defResId)
        }
        Handler(imageView.context.mainLooper).post({ builder.into(imageView) })
    }


    /** Appends the stored session parameters and the authorization header to every request. */
    class CommonInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response? {
            val original = chain.request()
            val userRealm = Realm.getDefaultInstance()
            val config = userRealm.where(RConifg::class.java).findFirst()?.let { userRealm.copyFromRealm(it) }
            userRealm.close()

            val builder = original.url().newBuilder().scheme(original.url().scheme()).host(original.url().host())
                    .addQueryParameter("token", if (config?.token == null) "" else config?.token)
                    .addQueryParameter("_uid", if (config?.nodebbId == null) "" else config?.nodebbId)
                    .addQueryParameter("bearerToken", if (config?.nodebbToken == null) "" else config?.nodebbToken)


            // method() is given the original body so POST and PUT payloads are carried over
            // unchanged.
            val requestBuilder = original.newBuilder()
                    .method(original.method(), original.body())
                    .url(
                            builder.build()
                    )
                    .addHeader("Authorization", "Bearer " + "111111111-1111-1111-1111-111111111")

            val request = requestBuilder.build()
            return chain.proceed(request)
        }
    }

    /**
     * Sends one multipart part named "file" with the file's own name as filename. The call goes
     * through the shared client and so picks up the same interceptor parameters. enqueue delivers
     * the callback on an OkHttp dispatcher thread, not the main thread.
     */
    fun uploadFile(file: File, callback: okhttp3.Callback) {
        val builder=  MultipartBody.Builder()
        builder.addFormDataPart("file",file.name,RequestBody.create( MediaType.parse("multipart/form-data; charset=utf-8"),file))
        builder.setType(MultipartBody.FORM)

        val request=Request.Builder()
                .url(RetrofitHelper2.BASE_URL+"api/upload")
                .post(builder.build())
                .build()
        sOkHttpClient!!.newCall(request).enqueue(callback)
    }
}
