/*
 * OkHttp interceptor that times each call and writes one XLog debug entry with the request line,
 * the form fields of POST requests, the whole response body and the elapsed milliseconds. Reading
 * the body consumes it, so a new response is built from the logged text and returned.
 */
package com.brivaria.client.retrofit

import com.elvishew.xlog.XLog

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Retrofit拦截器，打印http请求信息
 *
 */
class LogInterceptor :Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var response: Response? = null
        try {
            val request = chain.request()
            val t1 = System.currentTimeMillis()//请求发起的时间
            response = chain.proceed(chain.request())
            val t2 = System.currentTimeMillis()//收到响应的时间
            //这里不能直接使用response.body().string()的方式输出日志
            //因为response.body().string()之后，response中的流会被关闭，程序会报错，我们需要创建出一
            //个新的response给应用层处理
            val responseBody = response.body()!!
            val mediaType = responseBody.contentType()
            // string() reads the entire body into memory and closes it; mediaType is kept so the
            // rebuilt body carries the same content type.
            val content = response.body()!!.string()
            var log = ""
            log += request.toString() + "\n"
            // Only form-encoded POST bodies are listed; JSON, multipart and other methods log just
            // the request line and the response.
            if ("POST" == request.method()) {
                val sb = StringBuilder()
                if (request.body() is FormBody) {
                    val body = request.body() as FormBody
                    for (i in 0 until body.size()) {
                        // Names and values stay URL-encoded; fields a=1 and b=2 give
                        // RequestParams:{a=1,b=2} once the last comma is removed.
                        sb.append(body.encodedName(i) + "=" + body.encodedValue(i) + ",")
                    }
                    //去掉末尾的逗号
                    if (sb.isNotEmpty()) sb.delete(sb.length - 1, sb.length)
                    log += "RequestParams:{" + sb.toString() + "}\n"
                }
            }
            log += "Response:$content\n"
            log += "耗时: ${t2 - t1} 毫秒"
            XLog.b().d(log)
            return response.newBuilder()
                    .body(ResponseBody.create(mediaType, content))
                    .build()
        } catch (e: Exception) {
            XLog.w("", e)
            // A request that got an answer is not sent again; that answer goes back as it is.
            return response ?: chain.proceed(chain.request())
        }

    }

}
