/*
 * Drives the keys tab end to end under Robolectric against the stub server from AppTest. Each test
 * first calls login, which stores main and keys and waits for a loaded condition, then taps views
 * found through v and rows and builds started screens with next. Some tests edit the server's
 * private JSON arrays by reflection under the server's monitor, and put the data back in finally.
 * Progress timers and Retrofit callbacks run off the main looper, so tests sleep briefly and idle
 * the looper before checking a final state.
 */
package com.brivaria.client

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brivaria.client.activity.ApplyCheckInActivity
import com.brivaria.client.activity.CardManagementActivity
import com.brivaria.client.activity.HouseholdsActivity
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.PasswordOpenDoorActivity
import com.brivaria.client.activity.SwitchCommunityActivity
import com.brivaria.client.activity.UploadFaceActivity
import com.brivaria.client.fragment.PortkeysFragment
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.view.exception.ExceptionView
import com.google.gson.JsonArray
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.ui.AlbumActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.SmsGateway
import java.io.File
import java.time.Duration

/** The keys tab and the screens it starts, after logging in. */
class KeysTest : AppTest() {
    /**
     * Set by login; every test calls login before touching it or keys.
     */
    lateinit var main: MainActivity
    /**
     * The fragment at index 1 of main.mFragments, which tab 1 shows; v looks views up inside it.
     */
    lateinit var keys: PortkeysFragment

    /** Logs in through LoginActivity, opens the main screen it starts and selects the keys tab. */
    fun login(mobile: String = "13800000001", loaded: () -> Boolean = { keys.currentDevice != null }) {
        main = logIn(mobile)
        // Index 1 matches the tab selected on the next line; the cast throws if MainActivity
        // orders its fragments differently.
        keys = main.mFragments[1] as PortkeysFragment
        main.findViewById<android.support.design.widget.TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // By default this waits until the fragment has picked a device, which needs the estate and
        // device answers. A user with no device never reaches that state, so such a caller passes
        // its own condition.
        waitFor(done = loaded)
    }

    /**
     * Searches only the fragment's view, so an id used elsewhere in main cannot match; throws once
     * the fragment has no view.
     */
    fun <T : View> v(id: Int): T = keys.view!!.findViewById(id)

    /**
     * Resolves the list view in an activity and hands it to AppTest's rows.
     */
    fun rows(a: Activity, id: Int) = rows(a.findViewById<View>(id))

    /**
     * Opens the community switcher from the toolbar item and clicks the first row whose texts
     * contain estate. It then waits until the tab shows that estate with a device picked again.
     */
    fun switchTo(estate: String) {
        v<Toolbar>(R.id.mToolbar).menu.performIdentifierAction(R.id.itemShenQin, 0)
        val switch = next(main, SwitchCommunityActivity::class.java)
        waitFor { rows(switch, R.id.rvCommunity).isNotEmpty() }
        rows(switch, R.id.rvCommunity).first { texts(it).contains(estate) }.performClick()
        // Picking a row must close the switcher at once; the tab reloads afterwards.
        assertTrue(switch.isFinishing)
        // Both parts are needed: the name could change before the new estate's devices have
        // loaded.
        waitFor { v<TextView>(R.id.tvCommunity).text == estate && keys.currentDevice != null }
    }

    /**
     * Reads the server's open log synchronously on the test thread; the newest entry is at index
     * 0.
     */
    fun logs() = RetrofitHelper.service(DoorService::class.java).openList().execute().body()!!.list!!

    /** The keys tab lists the first building's devices; a picked device opens remotely and the server logs it. */
    @Test
    fun openPickedDeviceRemotely() {
        login()
        assertEquals("翠园小区", v<TextView>(R.id.tvCommunity).text)
        val devices = rows(main, R.id.rvDevices)
        // The first row text of each device, in the server's order for the first building.
        assertEquals(listOf("1栋大门", "1栋单元门"), devices.map { texts(it)[0] })
        // Clicking the second row changes currentDevice, which the next open uses.
        devices[1].performClick()
        assertEquals("D1001B", keys.currentDevice!!.deviceId)
        // Counted before the tap so the test can check that exactly one entry was added.
        val before = logs().size
        v<ImageView>(R.id.ivStart).performClick()
        assertEquals("正在开门,请稍后...", v<TextView>(R.id.tvStatusDescription).text)
        // The button is disabled while an open is pending, so a second tap cannot start another.
        assertFalse(v<ImageView>(R.id.ivStart).isEnabled)
        val ring = mutableListOf<Int>()
        // Samples the percentage in tvState on every poll until success; a text that is not a
        // number counts as 0.
        waitFor { ring += v<TextView>(R.id.tvState).text.removeSuffix("%").toString().toIntOrNull() ?: 0; v<TextView>(R.id.tvStatusDescription).text == "开门成功" }
        assertTrue(ring.any { it in 51..99 }) // the second phase, after the server's answer
        // ivStartx is the success indicator.
        assertEquals(View.VISIBLE, v<ImageView>(R.id.ivStartx).visibility)
        val log = logs()
        assertEquals(before + 1, log.size)
        // The entry names the estate and the device picked above.
        assertEquals("翠园小区一街1栋单元门", log[0].position)
        assertEquals("远程开门", log[0].openTypeStr)
        // The tab returns to idle by itself: the button is enabled again and the label shows its
        // idle text.
        waitFor { v<ImageView>(R.id.ivStart).isEnabled }
        assertEquals("开门", v<TextView>(R.id.tvState).text)
    }

    /** An open the server refuses (unknown device) or whose connection drops goes back to idle, and stays there. */
    @Test
    fun failedOpenReturnsToIdle() {
        login()
        // Taps open, then waits for the failure text and for the button to be enabled again.
        // Before checking the label it lets a last timer tick post to the main looper, so a late
        // tick that wrote a percentage makes the check fail.
        fun openFails(description: String) {
            v<ImageView>(R.id.ivStart).performClick()
            waitFor { v<TextView>(R.id.tvStatusDescription).text == description }
            waitFor { v<ImageView>(R.id.ivStart).isEnabled }
            Thread.sleep(100) // the progress timer ticks every 17 ms on its own thread
            // Runs whatever the timer thread posted during the sleep.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("开门", v<TextView>(R.id.tvState).text)
        }
        val device = keys.currentDevice!!.deviceId
        // Changes the id on the picked device object itself, so the request names a device the
        // server does not know.
        keys.currentDevice!!.deviceId = "D0000X"
        openFails("开门失败")
        assertEquals("门禁设备不存在", lastToast())
        // Restored before the second case, so only the dropped connection can cause that failure.
        keys.currentDevice!!.deviceId = device
        server.drop = "/api/device/doorguard/open"
        try {
            openFails("开门失败")
        } finally {
            // Reset in finally so later requests are answered even if the assertion fails.
            server.drop = null
        }
    }

    /** Leaving the tab while an open is pending: the progress timer stops and the late answer leaves the gone view alone. */
    @Test
    fun leaveWhileOpenPending() {
        login()
        // java.util.Timer threads are named Timer-N by default, so the difference between two
        // snapshots is the timer a tap started.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()
        val before = timers()
        v<ImageView>(R.id.ivStart).performClick()
        val progress = timers() - before
        assertEquals(1, progress.size)
        // commitNow removes the fragment synchronously, destroying its view while the open request
        // is still in flight.
        main.supportFragmentManager.beginTransaction().remove(keys).commitNow()
        // Holds only once the progress thread has ended and the OkHttp dispatcher has no running
        // call, so the late answer has come back.
        waitFor { progress.none { it.isAlive } && RetrofitHelper.client(main).dispatcher().runningCallsCount() == 0 }
        Thread.sleep(100)
        // Runs every callback posted by that answer, including ones delayed up to 2 s. There is no
        // assertion after this: the test fails only if a callback throws on the removed view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** A building whose device list is empty shows its content with no device picked, not the retry view. */
    @Test
    fun buildingWithoutDevices() {
        login()
        // The array is the server's own object, so editing its elements changes what the server
        // answers.
        val devices = server.javaClass.getDeclaredField("devices").apply { isAccessible = true }.get(server) as JsonArray
        // Every device of building 1001, the building whose devices the tab lists first.
        val taken = devices.map { it.asJsonObject }.filter { it["buildingId"].asInt == 1001 }
        // Moving them to building 0 leaves building 1001 empty; the edit is made under the
        // server's monitor.
        synchronized(server) { taken.forEach { it.addProperty("buildingId", 0) } }
        try {
            // The fragment reloads on a local broadcast whose action is its simple class name;
            // sendBroadcastSync delivers it before returning.
            LocalBroadcastManager.getInstance(main).sendBroadcastSync(Intent(PortkeysFragment::class.java.simpleName))
            val ev = v<ExceptionView>(R.id.evBase)
            // Loading has ended once the loading view is gone; at that point neither the retry
            // view nor a device may be shown.
            waitFor { ev.holder.mLoadingView.visibility == View.GONE }
            assertEquals(View.GONE, ev.holder.mRetryView.visibility)
            assertNull(keys.currentDevice)
            assertTrue(rows(main, R.id.rvDevices).isEmpty())
        } finally {
            // Puts the building id back so later tests see the seeded devices.
            synchronized(server) { taken.forEach { it.addProperty("buildingId", 1001) } }
        }
    }

    /** An estate without remote opening (海景苑) refuses the tap without asking the server. */
    @Test
    fun remoteOpenRefusedWithoutTheOpenType() {
        login()
        switchTo("海景苑")
        val before = logs().size
        v<ImageView>(R.id.ivStart).performClick()
        assertEquals("你的小区暂不支持此开门方式", lastToast())
        assertEquals("请开启蓝牙,并靠近门禁,点击开门", v<TextView>(R.id.tvStatusDescription).text)
        // Same log size: the tap was refused without any request.
        assertEquals(before, logs().size)
    }

    /** The door password of the picked device with its countdown; at the deadline it refreshes. */
    @Test
    fun passwordWithCountdownAndRefresh() {
        login()
        v<View>(R.id.llPasswordOpen).performClick()
        val a = next(main, PasswordOpenDoorActivity::class.java)
        val password = a.findViewById<TextView>(R.id.tvPassword)
        val validity = a.findViewById<TextView>(R.id.tvValidity)
        // The suffix appears only once a password has arrived and the countdown is running.
        waitFor { validity.text.endsWith("秒后更新") }
        assertTrue(password.text.matches(Regex("\\d{6}")))
        // The first word is the seconds left, at most 60.
        assertTrue(validity.text.split(" ")[0].toInt() in 0..60)
        try {
            a.time = 0 // the deadline has passed: the next tick fetches a new password
            // time holds a deadline in epoch milliseconds, so a value above now means a new
            // password set a new deadline.
            waitFor { a.time > System.currentTimeMillis() && validity.text.endsWith("秒后更新") }
            assertTrue(password.text.matches(Regex("\\d{6}")))
        } finally {
            // Both timers run on their own threads and would keep ticking past the test, so they
            // are cancelled whatever the outcome.
            a.timer.cancel()
            a.countdownTimer.cancel()
        }
    }

    /** A password answer that arrives after the screen is closed starts no countdown. */
    @Test
    fun passwordAnswerAfterCloseStartsNoCountdown() {
        login()
        v<View>(R.id.llPasswordOpen).performClick()
        // Only waits for the intent instead of using next, because this test drives the lifecycle
        // itself.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        val a = synchronized(server) { // the server answers only once the screen is closed
            // The whole lifecycle up to destroy runs while the server's monitor is held.
            Robolectric.buildActivity(PasswordOpenDoorActivity::class.java, intent).setup().pause().stop().destroy().get()
        }
        try {
            // The dialog is dismissed once the late answer has been handled.
            waitFor { !a.progressDialog.isShowing }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            // An empty validity text means no countdown ever wrote to it.
            assertEquals("", a.findViewById<TextView>(R.id.tvValidity).text.toString())
        } finally {
            // Cancelled in case it started, so no tick runs into the next test.
            a.countdownTimer.cancel()
        }
    }

    /** The cards of the current household. */
    @Test
    fun cardsOfTheHousehold() {
        login()
        v<View>(R.id.llCardManagement).performClick()
        val a = next(main, CardManagementActivity::class.java)
        waitFor { rows(a, R.id.rvList).size == 2 }
        // A row's first text joins the card type and the card number.
        assertEquals("IC卡 3A7F0091", texts(rows(a, R.id.rvList)[0])[0])
        assertTrue(texts(rows(a, R.id.rvList)[1]).contains("CPU卡 5C21B7E4"))
    }

    /** The households of the room; a face photo picked for one is uploaded and the server keeps its URL. */
    @Test
    fun uploadFaceForAHousehold() {
        login()
        v<View>(R.id.tvUploadFace).performClick()
        val households = next(main, HouseholdsActivity::class.java)
        waitFor { rows(households, R.id.rvList).size == 2 }
        val row = rows(households, R.id.rvList)[1]
        // A household row lists its name, then its role.
        assertEquals(listOf("王芳", "家人"), texts(row))
        row.performClick()
        val a = next(households, UploadFaceActivity::class.java)
        a.findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting before a photo is chosen is refused.
        assertEquals("请先点击上面的加号上传照片", lastToast())
        a.findViewById<View>(R.id.ivPic).performClick()
        // The picture view starts the album picker; its result is delivered directly below
        // instead.
        assertEquals(AlbumActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Copies the test image into a temp file, so the upload reads a real PNG from a path the
        // app can open.
        val photo = File.createTempFile("face", ".png").apply { deleteOnExit(); writeBytes(File("stubs/snapshot.png").readBytes()) }
        // Calls the album's static result callback, handing the file to UploadFaceActivity as a
        // picked photo.
        AlbumActivity.sResult.onAction(1, arrayListOf(AlbumFile().apply { path = photo.path }))
        waitFor { a.url != null && lastToast() == "上传成功" }
        a.findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting closes the upload screen, and with it the households list that started it.
        waitFor { a.isFinishing }
        assertTrue(households.isFinishing)
        val field = server.javaClass.getDeclaredField("households").apply { isAccessible = true }
        // Finds the household by name in the server's array and reads the URL the server stored.
        val face = (field.get(server) as JsonArray).map { it.asJsonObject }.first { it["name"].asString == "王芳" }["faceUrl"].asString
        assertEquals(a.url, face)
    }

    /** Switching community saves it in the config, and the config change alone reloads the keys tab. */
    @Test
    fun switchCommunityReloadsKeysTab() {
        login()
        // Only the config change listener may reload the tab here.
        LocalBroadcastManager.getInstance(main).unregisterReceiver(keys.receiver!!)
        switchTo("锦绣花园")
        val realm = Realm.getDefaultInstance()
        // The Realm config row now holds the new estate's id.
        assertEquals(2, realm.where(RConifg::class.java).findFirst()!!.currentEstateId)
        // The first device of the new estate is picked, reached only through the config listener.
        assertEquals("A座大门", keys.currentDevice!!.deviceName)
        // The face upload entry is hidden for this estate.
        assertEquals(View.GONE, v<View>(R.id.tvUploadFace).visibility)
    }

    /** A user with no household sees the empty view, whose button leads to applying for check-in. */
    @Test
    fun noHouseholdShowsEmptyViewToApply() {
        val mobile = "13900000015"
        val users = RetrofitHelper.service(UserService::class.java)
        users.authcode(mobile, 1).execute()
        // Registers a fresh user with the code the stub SMS gateway recorded, so the user has no
        // household.
        users.register(mobile, "123456", SmsGateway.lastCode(mobile, 1)).execute()
        // Waits for the empty view instead of a picked device, which would never come.
        login(mobile) { v<ExceptionView>(R.id.evBase).holder.mEmptyView.visibility == View.VISIBLE }
        val empty = v<ExceptionView>(R.id.evBase).holder.mEmptyView
        assertEquals(listOf("你还没有入住的小区", "申请入住"), texts(empty))
        // The empty view's button starts the check-in application screen.
        empty.findViewById<View>(R.id.btnExRefresh).performClick()
        assertEquals(ApplyCheckInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
