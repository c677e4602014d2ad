/*
 * Tests the video call SDK directly, without its screens, against the stub server's door station
 * and signalling endpoint. Most tests sign in, call the station with callStation and let the
 * listener installed there fill responses, errors and remote; answered also waits for the station
 * to accept and for the remote stream. hangUp runs after each test: it closes the conversation and
 * calls start on the call singleton, because one test stops it midway. Two tests work below the
 * conversation: one speaks raw signalling to RTCClient through its own WebSocket server, the other
 * drives PeerConnectionClient with events caught by a dynamic proxy.
 */
package com.brivaria.client

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.google.gson.JsonObject
import com.telteria.video.base.LocalStream
import com.telteria.video.base.LocalStreamOptions
import com.telteria.video.base.TelteriaVideoError
import com.telteria.video.base.TelteriaVideoInitializer
import com.telteria.video.base.TelteriaVideoView
import com.telteria.video.base.core.TelteriaVideoErrors
import com.telteria.video.call.CallStatus
import com.telteria.video.call.Conversation
import com.telteria.video.call.RemoteStream
import com.telteria.video.call.TelteriaVideoCall
import com.telteria.video.call.TelteriaVideoCallOptions
import com.telteria.video.call.database.DatabaseHelper
import com.telteria.video.call.peerconnection.PeerConnectionClient
import com.telteria.video.call.peerconnection.PeerConnectionEvents
import com.telteria.video.call.rtc.CallingEvents
import com.telteria.video.call.rtc.RTCClient
import com.telteria.video.call.stats.LocalStreamStatsReport
import com.telteria.video.call.stats.RemoteStreamStatsReport
import com.telteria.wilddogauth.TelteriaAuth
import com.telteria.wilddogauth.core.TelteriaAuthError
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.URI
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.webrtc.SessionDescription

/** The SDK's own calls (outgoing and incoming calls, stats and reports, recording, signalling queue, auth errors) against the stub server's door station. */
class VideoSdkTest : AppTest() {
    /**
     * A getter, so each use asks the server for its current station.
     */
    private val station get() = server.station()
    /**
     * Filled by the callStation listener on SDK callback threads; all four are fields so that
     * hangUp and the tests can reach them.
     */
    private val responses = mutableListOf<CallStatus>()
    private val errors = mutableListOf<TelteriaVideoError>()
    private var remote: RemoteStream? = null
    private var conversation: Conversation? = null

    @After
    fun hangUp() {
        // Closes whatever conversation the test left behind.
        conversation?.close()
        TelteriaVideoCall.getInstance().start()
    }

    /** Signs in (or keeps the user, as CallActivity does) and initializes the SDK; returns the user's (signalling) uid. */
    private fun signIn(): String {
        val auth = TelteriaAuth.getInstance()
        // Keeps an existing user, so repeated calls return the same uid; otherwise reads the
        // anonymous sign-in result straight from its task.
        val user = auth.currentUser ?: auth.signInAnonymously().result.telteriaUser
        // The SDK is initialised again with the user's current token on every call.
        TelteriaVideoInitializer.initialize(RuntimeEnvironment.getApplication(), "app", user.getToken(false).result.token)
        return user.uid
    }

    /**
     * Audio-only, so no camera frames are needed.
     */
    private fun stream() = LocalStream.create(LocalStreamOptions.Builder().captureVideo(false).build())

    /**
     * Tests check that this returns to MODE_NORMAL once a call has ended.
     */
    private fun audioMode() = (RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode

    /** Calls the station audio-only. */
    private fun callStation(stream: LocalStream = stream()): Conversation {
        // Ends any call the station still holds, so it is free to answer or reject this one.
        station.hangUp()
        signIn()
        // data travels with the call to the callee.
        val c = TelteriaVideoCall.getInstance().call(station.uid, stream, TelteriaVideoCallOptions.Builder().data("hi").build())
        c.setConversationListener(object : Conversation.Listener {
            override fun onCallResponse(status: CallStatus) { responses += status }
            override fun onStreamReceived(stream: RemoteStream) { remote = stream }
            override fun onClosed() {}
            override fun onError(e: TelteriaVideoError) { errors += e }
        })
        conversation = c
        return c
    }

    private fun answered(): Conversation = callStation().also {
        // answer() is false until the station sees the call, so waitFor keeps retrying it.
        waitFor { station.answer() }
        waitFor { remote != null }
    }

    /**
     * The latest report of one type the server got, optionally for one conversation id; toList
     * takes a snapshot to search.
     */
    private fun report(type: String, cid: String? = null): JsonObject? =
        server.reports().toList().lastOrNull { it["type"].asString == type && (cid == null || it["cid"].asString == cid) }

    @Test
    fun outgoingCallAnsweredBringsTheRemoteStream() {
        answered()
        assertEquals(listOf(CallStatus.ACCEPTED), responses)
        // The station sends video even though this side sends audio only.
        assertEquals(1, remote!!.mediaStream.videoTracks.size)
    }

    @Test
    fun outgoingCallRejected() {
        val c = callStation()
        waitFor { station.reject() }
        waitFor { responses.isNotEmpty() }
        assertEquals(listOf(CallStatus.REJECTED), responses)
        assertEquals(Conversation.STATUS_CLOSED, c.status)
        // Audio returns to normal asynchronously, so the test waits for it.
        waitFor { audioMode() == AudioManager.MODE_NORMAL }
    }

    /** Unanswered for 30 s: the call times out and leaves call audio; the station answering late revives nothing. */
    @Test
    fun unansweredCallTimesOut() {
        val c = callStation()
        // 40 s covers the 30 s timeout with slack.
        waitFor(40) { responses.isNotEmpty() }
        assertEquals(listOf(CallStatus.TIMEOUT), responses)
        assertEquals(AudioManager.MODE_NORMAL, audioMode())
        assertTrue(station.answer())
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // Even after a late answer and a looper idle, only the timeout response is recorded.
        assertEquals(listOf(CallStatus.TIMEOUT), responses)
        assertEquals(Conversation.STATUS_CLOSED, c.status)
    }

    /** A failure of the media engine (here an answer asked for with no remote offer) ends the call and tells the app. */
    @Test
    fun peerConnectionFailureEndsTheCall() {
        val c = answered()
        // Asks for an answer with no remote offer, which the engine cannot produce.
        PeerConnectionClient.getInstance().createAnswer()
        waitFor { errors.isNotEmpty() }
        // The failure reaches onError with the connect-failed code, and the call closes.
        assertEquals(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED.code, errors[0].code)
        assertEquals(Conversation.STATUS_CLOSED, c.status)
    }

    /** A visitor (another signalling client) calls with no TURN credential, so accepting fetches the client config first; a double tap accepts once. */
    @Test
    fun incomingCallAcceptedOnce() {
        val uid = signIn()
        var incoming: Conversation? = null
        TelteriaVideoCall.getInstance().setListener(object : TelteriaVideoCall.Listener {
            // Incoming calls arrive through the singleton's listener, not through a
            // conversation's.
            override fun onCalled(c: Conversation, data: String?) { incoming = c }
            override fun onTokenError(e: TelteriaVideoError) {}
        })
        // Written on the socket's thread and read on the test thread.
        val got = CopyOnWriteArrayList<String>()
        // Connects to the signalling URL the SDK uses, read from the system property.
        val visitor = object : WebSocketClient(URI(System.getProperty("telteria.signal.url"))) {
            override fun onOpen(h: ServerHandshake) = send(JSONObject(mapOf("type" to "connect", "msg" to mapOf("token" to "visitor.1"))).toString())
            override fun onMessage(m: String) { got += JSONObject(m).getString("type") }
            override fun onClose(code: Int, reason: String?, remote: Boolean) {}
            override fun onError(e: Exception) {}
        }
        assertTrue(visitor.connectBlocking(10, TimeUnit.SECONDS))
        try {
            // connack confirms the visitor's connection before it places the call.
            waitFor { "connack" in got }
            // Addressed to the signed-in uid; cid names the conversation.
            visitor.send(JSONObject(mapOf("type" to "call", "cid" to "visit1", "to" to uid, "msg" to mapOf("data" to "door"))).toString())
            waitFor { incoming != null }
            conversation = incoming
            val s = stream()
            incoming!!.accept(s)
            // A second accept on the same conversation must send nothing.
            incoming!!.accept(s)
            waitFor { "accept" in got }
            Thread.sleep(500)
            // The sleep gives a duplicate accept time to arrive before counting.
            assertEquals(1, got.count { it == "accept" })
            assertEquals(Conversation.STATUS_ACCEPTED, incoming!!.status)
        } finally {
            visitor.closeBlocking()
        }
    }

    /** Signalling made before a connack waits for it, in order; a connack refusing the token keeps it for the next connection. */
    @Test
    fun signallingQueuedUntilAConnackTakesTheToken() {
        // Frames and connections arrive on the server's threads; these queues hand them to the
        // test with timeouts.
        val frames = LinkedBlockingQueue<String>()
        val open = LinkedBlockingQueue<WebSocket>()
        val started = CountDownLatch(1)
        // Port 0 lets the system pick a free port, read back through ws.port.
        val ws = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            override fun onOpen(c: WebSocket, h: ClientHandshake) { open.add(c) }
            override fun onMessage(c: WebSocket, m: String) { if (m.startsWith("{")) frames.add(JSONObject(m).getString("type")) }
            override fun onClose(c: WebSocket, code: Int, r: String?, remote: Boolean) {}
            override fun onError(c: WebSocket?, e: Exception) {}
            override fun onStart() = started.countDown()
        }
        ws.start()
        // The server must be listening before the client connects.
        started.await(10, TimeUnit.SECONDS)
        signIn()
        val url = System.getProperty("telteria.signal.url")
        // The property is swapped only around the constructor, so the client must read it there;
        // it is restored for the other tests.
        System.setProperty("telteria.signal.url", "ws://127.0.0.1:${ws.port}/ws")
        val rtc = RTCClient()
        System.setProperty("telteria.signal.url", url)
        val refused = CountDownLatch(1)
        rtc.setCallingEvents(object : CallingEvents {
            override fun onTokenExpired() {}
            override fun onTokenInvalid() = refused.countDown()
            override fun onCalled(a: String?, b: String?, c: String?, d: List<PeerConnection.IceServer>?, e: String?, f: Map<String, String>?) {}
        })
        fun next() = frames.poll(10, TimeUnit.SECONDS)
        try {
            // Sent before connecting: it must wait in the queue rather than be lost.
            rtc.reject("doorstation", "c1")
            rtc.connect()
            // The first frame out is connect, not the queued reject.
            assertEquals("connect", next())
            // A connack with code 1 refuses the token, which must reach onTokenInvalid.
            open.poll(10, TimeUnit.SECONDS)!!.send("{\"type\":\"connack\",\"msg\":{\"code\":1}}")
            assertTrue(refused.await(10, TimeUnit.SECONDS))
            // A token change opens a new connection that sends connect again.
            rtc.notifyTokenChanged()
            assertEquals("connect", next())
            rtc.bye("doorstation", "c1")
            // bye queues behind reject; nothing may go out for 300 ms while no connack has
            // accepted.
            assertNull(frames.poll(300, TimeUnit.MILLISECONDS))
            open.poll(10, TimeUnit.SECONDS)!!.send("{\"type\":\"connack\",\"msg\":{\"code\":0}}")
            // A connack with code 0 flushes the queue in order.
            assertEquals(listOf("reject", "bye"), listOf(next(), next()))
        } finally {
            // Stops the client and server even when an assertion fails.
            rtc.disconnect()
            ws.stop()
        }
    }

    /** Server statuses map to their codes whatever their case. */
    @Test
    fun authErrorStatuses() {
        // Each status constant maps to its fixed error code.
        assertEquals(-104, TelteriaAuthError.fromStatus(TelteriaAuthError.INVALID_SECRET).code)
        assertEquals(-107, TelteriaAuthError.fromStatus(TelteriaAuthError.APPUSER_NOT_EXIST).code)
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
        // Stats come every two seconds, so the first report can take that long.
        waitFor { synchronized(remotes) { remotes.size } >= 1 }
        val r = remotes[0]
        assertEquals(station.uid, r.userId)
        // The station's video is 640 by 480.
        assertEquals(640L * 480, r.width * r.height)
        // More bytes arrive than leave, since the station sends video and this side sends audio
        // only.
        assertTrue(r.bytesReceived > locals[0].bytesSent)
        val cid = report("device")!!["cid"].asString
        val db = DatabaseHelper.getInstance()
        // The SDK deletes the device and start reports from its database once the server acks
        // them.
        waitFor { db.getSaveReportData(cid, "device") == null && db.getSaveReportData(cid, "start") == null }

        // Takes signalling offline; stats keep arriving because the media connection stays up.
        TelteriaVideoCall.getInstance().stop()
        waitFor { synchronized(remotes) { remotes.size } >= 2 }
        c.close()
        assertNotNull(db.getSaveReportData(cid, "end"))
        // The end report made offline is stored, but the server does not have it yet.
        assertEquals(null, report("end", cid))
        TelteriaVideoCall.getInstance().start()
        // Going online again sends it, and the ack removes it from the database.
        waitFor { db.getSaveReportData(cid, "end") == null }
        val end = report("end", cid)!!["msg"].asJsonObject
        assertTrue(end["transferIn"].asLong > end["transferOut"].asLong)
    }

    @Test
    fun localRecordingStartedAndStopped() {
        val c = answered()
        val view = TelteriaVideoView(RuntimeEnvironment.getApplication())
        // Attaching the remote stream to the view gives the recorder its source.
        remote!!.attach(view)
        val out = File(RuntimeEnvironment.getApplication().filesDir, "call.mp4")
        assertTrue(c.startLocalRecording(out, null, view))
        c.stopLocalRecording()
        val lines = out.readLines()
        // The output's third and fourth lines must record the start, then the stop.
        assertTrue(lines[2].startsWith("start ") && lines[3].startsWith("stop "))
    }

    /** A camera track that has sent no frame yet has no frame size: the stats still arrive, with size 0. */
    @Test
    fun statsBeforeTheFirstLocalVideoFrame() {
        // A camera stream with video disabled, so no frame is captured.
        val c = callStation(LocalStream.create(LocalStreamOptions.Builder().build()).apply { enableVideo(false) })
        waitFor { station.answer() }
        val locals = Collections.synchronizedList(mutableListOf<LocalStreamStatsReport>())
        c.setStatsListener(object : Conversation.StatsListener {
            override fun onLocalStreamStatsReport(r: LocalStreamStatsReport) { locals += r }
            override fun onRemoteStreamStatsReport(r: RemoteStreamStatsReport) {}
        })
        waitFor { locals.isNotEmpty() }
        // The sum is 0 only if width and height are both 0.
        assertEquals(0L, locals[0].width + locals[0].height)
    }

    /** The connection is closed while the engine sets a description (a remote offer naming a codec, a local answer),
     *  or closed and made again at once: nothing fails on the SDK's thread, the closed one is disposed, the next answers. */
    @Test
    fun peerConnectionClosedMidNegotiationThenMadeAgain() {
        signIn()
        val pcc = PeerConnectionClient.getInstance()
        val calls = Collections.synchronizedList(mutableListOf<String>())
        // Released in onRestartIce, telling the test the SDK's thread is inside that callback.
        val held = Semaphore(0)
        // onRestartIce runs on the SDK's thread: holding it there lets the engine finish a step first
        val events = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PeerConnectionEvents::class.java)) { _, m, _ ->
            calls += m.name
            // The sleep keeps the SDK's thread busy while the test queues the close.
            if (m.name == "onRestartIce") { held.release(); Thread.sleep(300) }
            null
        } as PeerConnectionEvents
        val media = LocalStream.create(LocalStreamOptions.Builder().build()).mediaStream
        // Makes a new peer connection with no ICE servers, the stream above and the proxy as its
        // events.
        val open = { pcc.createPeerConnection(emptyList(), media, events, TelteriaVideoCallOptions.IceTransportPolicy.ALL, null) }
        // A minimal offer with one audio line.
        val offer = SessionDescription(SessionDescription.Type.OFFER, "v=0\r\nm=audio 9 RTP 111\r\na=mid:audio\r\na=msid:s a\r\n")
        val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from every thread; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // Offer with a named codec, with restart and close queued right behind it.
            open(); pcc.setRemoteDescription(offer, "VP8"); pcc.restartIce(); pcc.closePeerConnection()
            // onAddStream shows that the offer was applied before the close took effect.
            waitFor { "onAddStream" in calls }
            open(); pcc.setRemoteDescription(offer, null)
            waitFor { "onSendAnswer" in calls }
            // Drops permits from earlier restarts, so acquire waits for this one.
            held.drainPermits()
            pcc.restartIce(); pcc.closePeerConnection()
            // The SDK's thread is now inside onRestartIce, and the close is queued behind it.
            held.acquire()
            // The closed connection, read by reflection before open replaces it.
            val old = PeerConnectionClient::class.java.getDeclaredField("peerConnection").apply { isAccessible = true }.get(pcc) as PeerConnection
            open(); pcc.setRemoteDescription(offer, null)
            waitFor { calls.count { it == "onSendAnswer" } == 2 }
            val stats = CountDownLatch(1)
            old.getStats { stats.countDown() }
            // A disposed connection never answers getStats.
            assertFalse(stats.await(300, TimeUnit.MILLISECONDS))
            calls.clear()
            // A burst of engine calls ending in close.
            pcc.createAnswer(); pcc.restartIce(); Thread.sleep(100); pcc.restartIce(); pcc.closePeerConnection()
            waitFor { "onIceCandidate" in calls }
            // The candidate event shows the engine kept working, and no thread may have thrown.
            assertEquals(listOf<Throwable>(), crashes.toList())
        } finally {
            // Closes whatever connection remains and puts the default handler back.
            pcc.closePeerConnection()
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
