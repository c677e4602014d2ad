/*
 * Drives the account screens under Robolectric against a local test server and judges each step by
 * what the user would see: toasts, button states and whether screens finish. Screens are built
 * directly, filled and clicked through the type and click extensions, and checked with waitFor
 * since the answers arrive later. SMS codes are read from SmsGateway and failures are arranged
 * with server.failNext; two tests run their own HttpServer through serve to check the HTTP clients
 * directly.
 */
package com.brivaria.client

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import com.alibaba.sdk.android.push.CloudPushService
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.RegisterActivity
import com.brivaria.client.activity.RetrievePasswordActivity
import com.brivaria.client.activity.SettingActivity
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.RetrofitHelper2
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.SmsGateway
import java.net.InetSocketAddress
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger

/** Log in, register, retrieve password, an expired session. */
class AccountTest : AppTest() {
    /**
     * Mobile number used as the account; the tests expect password 123456 to log it in.
     */
    private val resident = "13800000001"

    /** The screen's refusals, then a login keeps the session and name in Realm across a restart. */
    @Test
    fun loginKeepsSessionAndNameAcrossRestart() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Each missing field has its own toast, checked in order: account first, then password.
        login.click(R.id.btnLogin)
        waitFor { lastToast() == "请输入账号" }
        login.type(R.id.etUserName, resident)
        login.click(R.id.btnLogin)
        waitFor { lastToast() == "请输入密码" }
        login.type(R.id.etPassword, "654321")
        login.click(R.id.btnLogin)
        waitFor { lastToast() == "账号或密码错误" }
        assertFalse(login.isFinishing)

        logIn(resident, "123456", login)
        val c = Realm.getDefaultInstance().where(RConifg::class.java).findFirst()!!
        // nodebbId and nodebbToken must equal what the test server answers for this account, and
        // userName must be the account typed.
        assertEquals(listOf("1", "nb1-5f2c9e", resident), listOf(c.nodebbId, c.nodebbToken, c.userName))
        val app = RuntimeEnvironment.getApplication()
        // deliver must report true for a call message sent to the saved token.
        assertTrue(c.token.isNotEmpty() && CloudPushService.deliver(app, c.token, "{\"guid\":\"g\"}"))

        // Initialising Realm again acts as a restart: the token read afterwards must be the one
        // saved before.
        Realm.init(app)
        assertEquals(c.token, Realm.getDefaultInstance().where(RConifg::class.java).findFirst()!!.token)
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(resident, again.findViewById<EditText>(R.id.etUserName).text.toString())
    }

    /** The type-1 SMS code with the button's countdown, a wrong code refused, then the new account logs in. */
    @Test
    fun registerWithSmsCodeThenLogIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.tvRegister)
        val reg = next(login, RegisterActivity::class.java)
        // Gives 13910000000 to 13999999999, so repeated runs are unlikely to register a number
        // that already exists.
        val mobile = "139" + (10000000 + Random().nextInt(90000000))
        val button = reg.findViewById<Button>(R.id.btnGetCode)
        reg.type(R.id.etAccount, mobile)
        button.performClick()
        // The button counts down from 60 in its text and is disabled meanwhile.
        waitFor { button.text.toString() == "60" }
        assertFalse(button.isEnabled)
        // The countdown runs on a java.util.Timer (wall clock, one tick a second): skip to its last second.
        reg.mGetCodeNum = 59
        waitFor { button.text.toString() == "1" }
        waitFor { button.isEnabled && button.text.toString() == "获取验证码" }

        // Type 1 is the registration code and type 2 the retrieval code; !! fails the test if no
        // code was sent.
        val code = SmsGateway.lastCode(mobile, 1)!!
        reg.type(R.id.etPassword, "pw1")
        reg.type(R.id.etVerificationCode, "0$code")
        reg.click(R.id.btnNext)
        waitFor { lastToast() == "验证码错误" }
        assertFalse(reg.isFinishing)
        reg.type(R.id.etVerificationCode, code)
        reg.click(R.id.btnNext)
        waitFor { reg.isFinishing }
        assertEquals("注册成功,请登录", lastToast())
        logIn(mobile, "pw1")
    }

    /** A new password set from the login screen, then back again from Settings; each one logs in. */
    @Test
    fun retrievePasswordFromLoginAndFromSettings() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.textView3)
        // The password goes to 654321 here and back to 123456 below, so the account ends as it
        // began for the other tests.
        retrieve(next(login, RetrievePasswordActivity::class.java), "654321")
        val main = logIn("13800000002", "654321")
        main.click(R.id.llSet)
        val setting = next(main, SettingActivity::class.java)
        setting.click(R.id.llChangePassword)
        retrieve(next(setting, RetrievePasswordActivity::class.java), "123456")
        logIn("13800000002", "123456")
    }

    /** A code request answered with an error status leaves the button ready for another request. */
    @Test
    fun codeRequestFailedByStatusCanBeAskedAgain() {
        val screen = Robolectric.buildActivity(RetrievePasswordActivity::class.java).setup().get()
        screen.type(R.id.etAccount, "13800000002")
        // The server is told to fail the next request to this path.
        server.failNext = "/api/authcode"
        screen.click(R.id.btnGetCode)
        waitFor { lastToast() == "发生错误,请稍后再试" }
        assertTrue(screen.findViewById<Button>(R.id.btnGetCode).isEnabled)
    }

    /** The account logs in on another phone; the next answer (401) closes every screen and opens login. */
    @Test
    fun expiredSessionClosesScreensAndOpensLogin() {
        val main = logIn(resident, "123456")
        main.click(R.id.llSet)
        val setting = next(main, SettingActivity::class.java)
        val form = FormBody.Builder().add("mobile", resident).add("password", "123456").build()
        // A separate OkHttpClient has no cookie jar, so this login opens a second session for the
        // same account.
        OkHttpClient().newCall(Request.Builder().url(server.base + "api/user/login").post(form).build()).execute().close()
        (main.mFragments[0] as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { main.isFinishing && setting.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    /** Cookies that answers set reach the WebView through webCookie, from either server's client. */
    @Test
    fun answeredCookiesReachTheWebView() {
        val app = RuntimeEnvironment.getApplication()
        // The path becomes the cookie, so /sid=a sets sid=a with Path=/; length -1 sends no body.
        val web = serve { it.responseHeaders.add("Set-Cookie", it.requestURI.path.drop(1) + "; Path=/"); it.sendResponseHeaders(200, -1) }
        RetrofitHelper.client(app).newCall(Request.Builder().url("http://127.0.0.1:${web.address.port}/sid=a").build()).execute().close()
        RetrofitHelper.webCookie(app)
        assertTrue("sid=a" in CookieManager.getInstance().getCookie(RetrofitHelper.BASE_URL).orEmpty())
        // A second value, so this check cannot pass on the first client's cookie.
        RetrofitHelper2.client(app).newCall(Request.Builder().url("http://127.0.0.1:${web.address.port}/sid=b").build()).execute().close()
        RetrofitHelper2.webCookie(app)
        assertTrue("sid=b" in CookieManager.getInstance().getCookie(RetrofitHelper2.BASE_URL).orEmpty())
        web.stop(0)
    }

    /** An answer cut short fails the call, and the form is posted once, not again. */
    @Test
    fun aCutShortAnswerIsNotPostedAgain() {
        val posts = AtomicInteger()
        // Content length 100 is promised but one byte is written before the exchange closes, so
        // the client gets a truncated body.
        val web = serve { posts.incrementAndGet(); it.sendResponseHeaders(200, 100); it.responseBody.write("{".toByteArray()) }
        val form = FormBody.Builder().add("mobile", resident).build()
        // runCatching swallows the read failure; only the server's count of requests matters here.
        runCatching { RetrofitHelper.client(RuntimeEnvironment.getApplication()).newCall(Request.Builder().url("http://127.0.0.1:${web.address.port}/").post(form).build()).execute().body()!!.string() }
        assertEquals(1, posts.get())
        web.stop(0)
    }

    /**
     * Port 0 lets the system pick a free port, read back through address.port; each exchange is
     * closed once answered.
     */
    private fun serve(answer: (HttpExchange) -> Unit) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { answer(it); it.close() }
        start()
    }

    /**
     * One retrieval: ask for a code, enter the type 2 code, then send the new password from the
     * same screen.
     */
    private fun retrieve(screen: RetrievePasswordActivity, password: String) {
        screen.type(R.id.etAccount, "13800000002")
        screen.click(R.id.btnGetCode)
        waitFor { screen.findViewById<Button>(R.id.btnGetCode).text.toString() == "60" }
        // Stops the countdown once its first value is seen, so it does not keep ticking for the
        // rest of the test.
        screen.mTimerGetCode!!.cancel()
        screen.type(R.id.etVerificationCode, SmsGateway.lastCode("13800000002", 2)!!)
        screen.click(R.id.btnNext)
        // The same Next button first checks the code and, after this prompt, submits the new
        // password.
        waitFor { lastToast() == "请输入你的新密码" }
        screen.type(R.id.etPassword, password)
        screen.click(R.id.btnNext)
        waitFor { screen.isFinishing }
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
}
