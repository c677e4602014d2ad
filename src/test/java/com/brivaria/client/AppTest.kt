/*
 * Shared base for the Robolectric tests of the client. The companion starts one stub server per
 * test class. Before each test the LocalBroadcastManager singleton is cleared, and after each test
 * the run waits until both HTTP clients have no running calls. Tests drive the paused main looper
 * through waitFor, which alternates looper time with real sleeps so that answers arriving on
 * background threads can post back. next, logIn and rows build on waitFor to follow screen flows
 * and read list contents.
 */
package com.brivaria.client

import android.app.Activity
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.RetrofitHelper2
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/** Base of the app's tests: the stub server runs before the Application starts, and the main looper is driven by hand. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer.start()
        }
    }

    /** Robolectric resets the framework between tests but not this support-library singleton, which would keep earlier tests' receivers. */
    @Before
    fun forgetEarlierReceivers() {
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Lets this test's calls answer before it ends: one answering in the next test would reach that test's screens (a late 401 closes them all). */
    @After
    fun awaitRunningCalls() {
        val app = RuntimeEnvironment.getApplication()
        // Both Retrofit helpers' OkHttp clients are checked, because a call on either one can
        // answer late.
        val dispatchers = listOf(RetrofitHelper.client(app), RetrofitHelper2.client(app)).map { it.dispatcher() }
        // Polls up to 500 times, 20 ms apart, so about 10 s at most; after that it returns without
        // failing even if calls are still running.
        repeat(500) { if (dispatchers.all { it.runningCallsCount() == 0 }) return; Thread.sleep(20) }
    }

    /** Runs the main looper until [done] holds; network answers arrive meanwhile. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        // Each round advances the looper by 20 ms of virtual time and then sleeps 20 ms of real
        // time, so seconds × 50 rounds is roughly that many seconds of wall clock; the default 10
        // gives 500 rounds.
        repeat(seconds * 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // done is checked only after idling, so a condition that is already true still runs
            // one looper step first.
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Waits for [from] to start [type], then builds that activity as Android would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // peekNextStartedActivity leaves the intent queued while waiting; nextStartedActivity then
        // takes it off the queue.
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Logs in through [login] and builds the MainActivity it starts. */
    fun logIn(mobile: String = "13800000001", password: String = "123456",
              login: LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()): MainActivity {
        login.findViewById<EditText>(R.id.etUserName).setText(mobile)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { login.isFinishing }
        return next(login, MainActivity::class.java)
    }

    /** Each row of a list, bound into a fresh holder (what the screen would show, whatever fits on it). */
    @Suppress("UNCHECKED_CAST")
    fun rows(rv: View): List<View> {
        val a = (rv as RecyclerView).adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A holder is created and bound for every position, so rows RecyclerView has not laid out
        // are read too. Each position's view type comes from getItemViewType, so lists that mix
        // layouts bind correctly.
        return (0 until a.itemCount).map { p -> a.createViewHolder(rv, a.getItemViewType(p)).also { a.bindViewHolder(it, p) }.itemView }
    }

    /** The text of the latest toast (utilcode shows its own view). */
    fun lastToast(): String? = ShadowToast.getLatestToast()?.view?.let { texts(it).firstOrNull() }

    /**
     * Depth-first walk that collects the text of every TextView, EditTexts and Buttons included,
     * in child order; other leaf views add nothing.
     */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
