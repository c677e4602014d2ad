/*
 * Drives an intercom call from push to hang-up against the stub door station, and checks the video
 * SDK's signalling rules against a local WebSocket server. ringing() logs in, sets or skips a
 * ringtone, has the station ring room 101, delivers the push and builds CallActivity from the
 * intent it starts. mark records how many station messages came before the ring, so received()
 * sees only this call's. The @After hook destroys the activity if a test left it open, because the
 * SDK's conversation is process-wide.
 */
package com.brivaria.client

import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import com.alibaba.sdk.android.push.CloudPushService
import com.brivaria.client.activity.CallActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.service.DoorService
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
import com.telteria.video.base.TelteriaVideoInitializer
import com.telteria.video.call.Conversation
import com.telteria.video.call.rtc.RTCClient
import com.telteria.video.call.utilities.IdGenerator
import com.telteria.wilddogauth.TelteriaAuth
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class DoorCallTest : AppTest() {
    /**
     * Read on each use, because the test runner gives each test a fresh Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val station get() = server.station()
    private lateinit var call: ActivityController<CallActivity>
    /**
     * Number of station messages recorded before this test's ring.
     */
    private var mark = 0

    /** What reached the station from the app since the ring. */
    private fun received() = station.received().drop(mark)

    /** Leaving the screen ends the call: the SDK's conversation is process-wide, a call left open makes the next one busy. */
    @After
    fun leave() {
        if (::call.isInitialized && !call.get().isDestroyed) call.pause().stop().destroy()
    }

    /** The resident logs in (binding the push alias), a visitor rings room 101 and the push opens CallActivity; until the station calls. */
    private fun ringing(tone: Uri? = Uri.parse("content://media/internal/audio/media/1")) {
        logIn()
        // the device's default ringtone (none when null)
        if (tone != null) {
            Settings.System.putString(app.contentResolver, Settings.System.RINGTONE, tone.toString())
            // ShadowMediaPlayer plays only data sources it has media info for; this one lasts 1000
            // ms and prepares without delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), ShadowMediaPlayer.MediaInfo(1000, 0))
        }

        mark = station.received().size
        val ring = station.ring("101")
        // The push goes to the alias that was bound at login, carrying the station's ring content.
        assertTrue(CloudPushService.deliver(app, ring.alias, ring.content))
        shadowOf(Looper.getMainLooper()).idle()
        // Login queued other activities before the call screen; the sequence drains them until it
        // reaches CallActivity.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component!!.className == CallActivity::class.java.name }
        assertEquals(ring.guid, intent.getStringExtra("guid"))
        call = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        // The ringtone plays exactly when a tone was set.
        assertEquals(tone != null, call.get().mediaPlayer?.isPlaying == true)
        // The answer button appears only once the station's call reaches the screen.
        waitFor { view(R.id.ivAnswer).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view(R.id.ivHangUp).visibility)
    }

    private fun view(id: Int) = call.get().findViewById<ImageView>(id)

    /** Push → ring → snapshot → answer → remote stream → open door → door log; leaving ends the call. */
    @Test
    fun answerThenOpenTheDoor() {
        ringing()
        // Glide crossfades the snapshot in, so the loaded bitmap is the second layer of a
        // TransitionDrawable.
        waitFor { (view(R.id.ivSnapping).drawable as? TransitionDrawable)?.getDrawable(1) is GlideBitmapDrawable }
        assertEquals(View.VISIBLE, view(R.id.ivSnapping).visibility)

        view(R.id.ivAnswer).performClick()
        // Answering stops the ringtone and clears mediaPlayer.
        waitFor { call.get().mediaPlayer == null }
        assertEquals("已接通", lastToast())
        assertEquals(View.GONE, view(R.id.ivSnapping).visibility)
        // Once the call connects, the answer button turns into the door-open button, so the next
        // click on it opens the door.
        assertEquals(R.mipmap.ic_kaimen_168x168, shadowOf(view(R.id.ivAnswer).drawable).createdFromResId)
        waitFor { call.get().conversation!!.status == Conversation.STATUS_ESTABLISHED }
        assertTrue(received().containsAll(listOf("accept", "answer")))

        view(R.id.ivAnswer).performClick()
        waitFor { lastToast() == "开门成功" }
        // The newest door log entry comes first.
        val log = RetrofitHelper.service(DoorService::class.java).openList().execute().body()!!.list!!.first()
        assertEquals("对讲开门", log.openTypeStr)
        assertEquals("AA:BB:CC:10:01:0A", log.mac)
        assertEquals(call.get().guid, log.uuid)  // the open names the call it answers

        call.pause().stop().destroy()
        // Destroying the screen ends the call with a bye to the station.
        waitFor { "bye" in received() }
    }

    /** Hanging up while it rings rejects the call at the station and closes the screen, releasing the microphone. */
    @Test
    fun hangUpWhileRinging() {
        ringing()
        view(R.id.ivHangUp).performClick()
        // The screen finishes on the click itself, before the station has replied.
        assertTrue(call.get().isFinishing)
        waitFor { "reject" in received() }
        call.pause().stop().destroy()
        // Destroying the screen closes the local stream, which holds the microphone.
        assertTrue(call.get().localStream!!.isClosed)
    }

    /** With the ringtone set to none the call still comes up, silently. */
    @Test
    fun ringtoneSetToNone() {
        ringing(tone = null)
        assertNull(call.get().mediaPlayer)
    }

    /** The station hangs up (bye): the screen says so and closes, answering bye. */
    @Test
    fun stationHangsUp() {
        ringing()
        assertTrue(station.hangUp())
        waitFor { call.get().isFinishing }
        assertEquals("通话被挂断", lastToast())
        waitFor { "bye" in received() }
    }

    /** The SDK's signalling rules: call ids are unique; the connect message carries the token and app id the app
     *  initialised; a message made while disconnected goes out only after connack (against a scripted signalling server). */
    @Test
    fun sdkSignallingRules() {
        val t = System.currentTimeMillis()
        // One thousand ids generated from the same timestamp must all differ.
        assertEquals(1000, (1..1000).map { IdGenerator.genUniqueId(t) }.toSet().size)

        val frames = LinkedBlockingQueue<String>()
        val open = LinkedBlockingQueue<WebSocket>()
        val started = CountDownLatch(1)
        // Port 0 lets the system choose a free port; only JSON frames are kept.
        val ws = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            override fun onOpen(c: WebSocket, h: ClientHandshake) { open.add(c) }
            override fun onMessage(c: WebSocket, m: String) { if (m.startsWith("{")) frames.add(m) }
            override fun onClose(c: WebSocket, code: Int, r: String?, remote: Boolean) {}
            override fun onError(c: WebSocket?, e: Exception) {}
            override fun onStart() = started.countDown()
        }
        ws.start()
        // Waits for onStart so the port is bound before it is read.
        started.await(10, TimeUnit.SECONDS)
        val auth = TelteriaAuth.getInstance()
        // Uses the signed-in user if there is one, otherwise signs in anonymously, then reads that
        // user's token.
        val token = (auth.currentUser ?: auth.signInAnonymously().result!!.telteriaUser)!!.getToken(false).result!!.token
        TelteriaVideoInitializer.initialize(app, "YOUR_TELTERIA_VIDEO_APP_ID", token)
        val url = System.getProperty("telteria.signal.url")
        // The property is set only around the constructor, so this client uses the local server
        // while the earlier value is restored for the rest of the run.
        System.setProperty("telteria.signal.url", "ws://127.0.0.1:${ws.port}/ws")
        val rtc = RTCClient()
        System.setProperty("telteria.signal.url", url)
        try {
            // The reject is made before connect, while the client is disconnected, so it has to
            // wait.
            rtc.reject("doorstation", "c1")
            rtc.connect()
            val connect = JSONObject(frames.poll(10, TimeUnit.SECONDS)!!)
            assertEquals("connect", connect.getString("type"))
            assertEquals(token, connect.getJSONObject("msg").getString("token"))
            assertEquals("YOUR_TELTERIA_VIDEO_APP_ID", connect.getJSONObject("msg").getString("appId"))
            // Nothing else arrives within 300 ms: the reject is held back until connack.
            assertNull(frames.poll(300, TimeUnit.MILLISECONDS))
            // A connack with code 0 on the accepted connection releases the queued reject.
            open.poll(10, TimeUnit.SECONDS)!!.send("{\"type\":\"connack\",\"msg\":{\"code\":0}}")
            val queued = JSONObject(frames.poll(10, TimeUnit.SECONDS)!!)
            assertEquals("reject", queued.getString("type"))
            assertEquals("c1", queued.getString("cid"))
        } finally {
            rtc.disconnect()
            ws.stop()
        }
    }
}
