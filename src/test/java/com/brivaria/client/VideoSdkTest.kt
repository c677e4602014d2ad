package com.brivaria.client

import com.google.gson.JsonObject
import com.telteria.video.base.LocalStream
import com.telteria.video.base.LocalStreamOptions
import com.telteria.video.base.TelteriaVideoError
import com.telteria.video.base.TelteriaVideoInitializer
import com.telteria.video.base.TelteriaVideoView
import com.telteria.video.call.CallStatus
import com.telteria.video.call.Conversation
import com.telteria.video.call.RemoteStream
import com.telteria.video.call.TelteriaVideoCall
import com.telteria.video.call.TelteriaVideoCallOptions
import com.telteria.video.call.database.DatabaseHelper
import com.telteria.video.call.peerconnection.PeerConnectionClient
import com.telteria.video.call.peerconnection.PeerConnectionEvents
import com.telteria.video.call.stats.LocalStreamStatsReport
import com.telteria.video.call.stats.RemoteStreamStatsReport
import com.telteria.wilddogauth.TelteriaAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/** The SDK's own calls (outgoing call, stats and reports, recording) against the stub server's door station. */
class VideoSdkTest : AppTest() {
    private val station get() = server.station()
    private val responses = mutableListOf<CallStatus>()
    private var remote: RemoteStream? = null
    private var conversation: Conversation? = null

    @After
    fun hangUp() {
        conversation?.close()
        TelteriaVideoCall.getInstance().start()
    }

    /** Signs in (or keeps the user, as CallActivity does), initializes the SDK and calls the station audio-only. */
    private fun callStation(stream: LocalStream = LocalStream.create(LocalStreamOptions.Builder().captureVideo(false).build())): Conversation {
        station.hangUp()
        val auth = TelteriaAuth.getInstance()
        val user = auth.currentUser ?: auth.signInAnonymously().result.telteriaUser
        TelteriaVideoInitializer.initialize(RuntimeEnvironment.getApplication(), "app", user.getToken(false).result.token)
        val c = TelteriaVideoCall.getInstance().call(station.uid, stream, TelteriaVideoCallOptions.Builder().data("hi").build())
        c.setConversationListener(object : Conversation.Listener {
            override fun onCallResponse(status: CallStatus) { responses += status }
            override fun onStreamReceived(stream: RemoteStream) { remote = stream }
            override fun onClosed() {}
            override fun onError(e: TelteriaVideoError) {}
        })
        conversation = c
        return c
    }

    private fun answered(): Conversation = callStation().also {
        waitFor { station.answer() }
        waitFor { remote != null }
    }

    private fun report(type: String, cid: String? = null): JsonObject? =
        server.reports().toList().lastOrNull { it["type"].asString == type && (cid == null || it["cid"].asString == cid) }

    @Test
    fun outgoingCallAnsweredBringsTheRemoteStream() {
        answered()
        assertEquals(listOf(CallStatus.ACCEPTED), responses)
        assertEquals(1, remote!!.mediaStream.videoTracks.size)
    }

    @Test
    fun outgoingCallRejected() {
        val c = callStation()
        waitFor { station.reject() }
        waitFor { responses.isNotEmpty() }
        assertEquals(listOf(CallStatus.REJECTED), responses)
        assertEquals(Conversation.STATUS_CLOSED, c.status)
    }

    /** Stats every two seconds once connected; device/start/end stored until acked, an end made offline kept until sent. */
    @Test
    fun statsDeliveredAndReportsKeptUntilAcked() {
        val c = answered()
        val locals = mutableListOf<LocalStreamStatsReport>()
        val remotes = mutableListOf<RemoteStreamStatsReport>()
        c.setStatsListener(object : Conversation.StatsListener {
            override fun onLocalStreamStatsReport(r: LocalStreamStatsReport) { synchronized(locals) { locals += r } }
            override fun onRemoteStreamStatsReport(r: RemoteStreamStatsReport) { synchronized(remotes) { remotes += r } }
        })
        waitFor { synchronized(remotes) { remotes.size } >= 1 }
        val r = remotes[0]
        assertEquals(station.uid, r.userId)
        assertEquals(640L * 480, r.width * r.height)
        assertTrue(r.bytesReceived > locals[0].bytesSent)
        val cid = report("device")!!["cid"].asString
        val db = DatabaseHelper.getInstance()
        waitFor { db.getSaveReportData(cid, "device") == null && db.getSaveReportData(cid, "start") == null }

        TelteriaVideoCall.getInstance().stop()
        waitFor { synchronized(remotes) { remotes.size } >= 2 }
        c.close()
        assertNotNull(db.getSaveReportData(cid, "end"))
        assertEquals(null, report("end", cid))
        TelteriaVideoCall.getInstance().start()
        waitFor { db.getSaveReportData(cid, "end") == null }
        val end = report("end", cid)!!["msg"].asJsonObject
        assertTrue(end["transferIn"].asLong > end["transferOut"].asLong)
    }

    @Test
    fun localRecordingStartedAndStopped() {
        val c = answered()
        val view = TelteriaVideoView(RuntimeEnvironment.getApplication())
        remote!!.attach(view)
        val out = File(RuntimeEnvironment.getApplication().filesDir, "call.mp4")
        assertTrue(c.startLocalRecording(out, null, view))
        c.stopLocalRecording()
        val lines = out.readLines()
        assertTrue(lines[2].startsWith("start ") && lines[3].startsWith("stop "))
    }

    /** A camera track that has sent no frame yet has no frame size: the stats still arrive, with size 0. */
    @Test
    fun statsBeforeTheFirstLocalVideoFrame() {
        val c = callStation(LocalStream.create(LocalStreamOptions.Builder().build()).apply { enableVideo(false) })
        waitFor { station.answer() }
        val locals = Collections.synchronizedList(mutableListOf<LocalStreamStatsReport>())
        c.setStatsListener(object : Conversation.StatsListener {
            override fun onLocalStreamStatsReport(r: LocalStreamStatsReport) { locals += r }
            override fun onRemoteStreamStatsReport(r: RemoteStreamStatsReport) {}
        })
        waitFor { locals.isNotEmpty() }
        assertEquals(0L, locals[0].width + locals[0].height)
    }

    /** The connection is closed while the engine sets a description (a remote offer naming a codec, a local answer),
     *  or closed and made again at once: nothing fails on the SDK's thread, the closed one is disposed, the next answers. */
    @Test
    fun peerConnectionClosedMidNegotiationThenMadeAgain() {
        val auth = TelteriaAuth.getInstance()
        TelteriaVideoInitializer.initialize(RuntimeEnvironment.getApplication(), "app",
            (auth.currentUser ?: auth.signInAnonymously().result.telteriaUser).getToken(false).result.token)
        val pcc = PeerConnectionClient.getInstance()
        val calls = Collections.synchronizedList(mutableListOf<String>())
        val held = Semaphore(0)
        // onRestartIce runs on the SDK's thread: holding it there lets the engine finish a step first
        val events = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PeerConnectionEvents::class.java)) { _, m, _ ->
            calls += m.name
            if (m.name == "onRestartIce") { held.release(); Thread.sleep(300) }
            null
        } as PeerConnectionEvents
        val media = LocalStream.create(LocalStreamOptions.Builder().build()).mediaStream
        val open = { pcc.createPeerConnection(emptyList(), media, events, TelteriaVideoCallOptions.IceTransportPolicy.ALL, null) }
        val offer = SessionDescription(SessionDescription.Type.OFFER, "v=0\r\nm=audio 9 RTP 111\r\na=mid:audio\r\na=msid:s a\r\n")
        val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            open(); pcc.setRemoteDescription(offer, "VP8"); pcc.restartIce(); pcc.closePeerConnection()
            waitFor { "onAddStream" in calls }
            open(); pcc.setRemoteDescription(offer, null)
            waitFor { "onSendAnswer" in calls }
            held.drainPermits()
            pcc.restartIce(); pcc.closePeerConnection()
            held.acquire()
            val old = PeerConnectionClient::class.java.getDeclaredField("peerConnection").apply { isAccessible = true }.get(pcc) as PeerConnection
            open(); pcc.setRemoteDescription(offer, null)
            waitFor { calls.count { it == "onSendAnswer" } == 2 }
            val stats = CountDownLatch(1)
            old.getStats { stats.countDown() }
            assertFalse(stats.await(300, TimeUnit.MILLISECONDS))
            calls.clear()
            pcc.createAnswer(); pcc.restartIce(); Thread.sleep(100); pcc.restartIce(); pcc.closePeerConnection()
            waitFor { "onIceCandidate" in calls }
            assertEquals(listOf<Throwable>(), crashes.toList())
        } finally {
            pcc.closePeerConnection()
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
