/*
 * Shows an incoming video-intercom call over the lock screen and lets the user answer it and then
 * open a door. onCreate hides the buttons and shows a progress dialog, then initVideo signs in to
 * the Telteria service (reusing a cached token or signing in anonymously) and hands off to
 * beReady. beReady starts a looping ringtone, initializes the call engine and an audio-only local
 * stream, registers the call listener, and calls the ready endpoint on a background thread to load
 * a snapshot. When a call arrives the buttons appear; once the remote stream arrives the answer
 * button becomes a door-open button whose open() relies on the apiReady fields stored by the ready
 * call.
 */
package com.brivaria.client.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiReady
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.DialogUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.retrofit.service.ApiOpenPassword
import com.telteria.video.base.LocalStream
import com.telteria.video.base.LocalStreamOptions
import com.telteria.video.base.TelteriaVideoError
import com.telteria.video.base.TelteriaVideoInitializer
import com.telteria.video.base.TelteriaVideoView
import com.telteria.video.call.CallStatus
import com.telteria.video.call.Conversation
import com.telteria.video.call.RemoteStream
import com.telteria.video.call.TelteriaVideoCall
import com.telteria.wilddogauth.TelteriaAuth
import com.telteria.wilddogauth.core.Task
import com.telteria.wilddogauth.core.listener.OnCompleteListener
import com.telteria.wilddogauth.core.result.AuthResult
import com.telteria.wilddogauth.core.result.GetTokenResult
import com.telteria.wilddogauth.model.TelteriaUser
import com.telteria.wilddogcore.TelteriaApp
import com.telteria.wilddogcore.TelteriaOptions
import kotlin.concurrent.thread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The mutable fields below are filled in step by step by the listeners, and onDestroy tears them
 * down; each stays null until its step runs.
 */
class CallActivity : BaseActivity() {

    companion object {

        /**
         * FLAG_ACTIVITY_NEW_TASK is needed because the caller may pass a non-Activity context; the
         * guid is later sent to the ready endpoint.
         */
        fun start(context: Context, guid: String) {
            val intent = Intent(context, CallActivity::class.java)
            intent.putExtra("guid", guid)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Null if the intent had no extra; the ready request then sends an empty string.
     */
    var guid: String? = null
    /**
     * Created in beReady, handed to accept() when answering, and closed in onDestroy.
     */
    var localStream: LocalStream? = null
    var handler: Handler? = null
    /**
     * Assigned only in onCalled, so the answer and hang-up taps do nothing on the conversation
     * before a call exists.
     */
    var conversation: Conversation? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Body of the ready response; open() reads roomNumber, mac and guid from it.
     */
    var apiReady: ApiReady? = null

    var mediaPlayer: MediaPlayer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.guid = intent.getStringExtra("guid")

        // These flags let the call screen show over the keyguard, wake the display and keep it on
        // while the call is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_call)
        this.handler = Handler()
        // initView runs first so the buttons are hidden and the dialog is up before any engine
        // callback can arrive.
        initView()
        initVideo()

    }

    private fun initView() {
        // Both buttons stay hidden until onCalled makes them visible.
        findViewById<ImageView>(R.id.ivHangUp).visibility = View.GONE
        findViewById<ImageView>(R.id.ivAnswer).visibility = View.GONE
        this.progressDialog = DialogUtils.showProgressDialog(this, "请稍候正在和服务器通讯...")

        findViewById<ImageView>(R.id.ivAnswer).setOnClickListener {
            // Accepting sends the audio-only local stream; after the remote stream arrives this
            // listener is replaced by the door-open one.
            conversation?.accept(localStream)
        }

        findViewById<ImageView>(R.id.ivHangUp).setOnClickListener {
            // After reject, finish leads to onDestroy, which closes the conversation and local
            // stream.
            conversation?.reject()
            finish()
        }
    }

    fun initVideo() {

        XLog.i("开始初始化视频引擎")
        val options = TelteriaOptions.Builder()
                .setSyncUrl("http://YOUR_TELTERIA_APP_ID.wilddogio.com")
                .build()
        try {
            // Any exception here is only logged, and the flow still goes on to authentication.
            TelteriaApp.initializeApp(applicationContext, options)
        } catch (e: Exception) {
            XLog.w("", e)
        }


        val currentUser = TelteriaAuth.getInstance().currentUser
        // The cached token is read directly from the getToken result, with no wait; a missing user
        // or empty token falls through to anonymous sign-in.
        val token = currentUser?.getToken(false)?.result?.token
        if (token != null && token.isNotEmpty() && currentUser != null) {
            beReady(token, currentUser)
        } else {
            TelteriaAuth.getInstance().signInAnonymously()
                    .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                        override fun onComplete(task: Task<AuthResult>) {


                            // On success the token is read again from the now signed-in current
                            // user; on failure the user sees a toast and the screen closes.
                            if (task.isSuccessful) {
                                val telteriaUser = task.result?.telteriaUser
                                val token2 = TelteriaAuth.getInstance().currentUser?.getToken(false)?.result?.token
                                beReady(token2!!, telteriaUser!!)
                            } else {
                                XLog.e("野狗验证失败", task.exception)
                                ToastUtils.showShort("视频引擎初始化失败")
                                finish()
                            }
                        }
                    })
        }
    }


    fun beReady(token: String, currentUser: TelteriaUser) {

        // The ringtone starts before the engine is ready and loops until the remote stream arrives
        // or the activity is destroyed.
        mediaPlayer = playRingtone(this, RingtoneManager.TYPE_RINGTONE)

        // The remaining setup runs only if the engine instance exists after this call.
        TelteriaVideoInitializer.initialize(this, "YOUR_TELTERIA_VIDEO_APP_ID", token)

        if (TelteriaVideoCall.getInstance() != null) {

            XLog.i("视频引擎初始化成功")

            XLog.i("开始初始化本地视频流")
            // Audio is captured but video is not, so the local side sends sound only while showing
            // the remote video.
            val videoStreamOptions = LocalStreamOptions.Builder()
                    .captureAudio(true)
                    .captureVideo(false)
                    .dimension(LocalStreamOptions.Dimension.DIMENSION_480P)
                    .maxFps(15)
                    .build()
            localStream = LocalStream.create(videoStreamOptions)


            TelteriaVideoCall.getInstance().setListener(object : TelteriaVideoCall.Listener {
                override fun onTokenError(error: TelteriaVideoError?) {
                    XLog.i("野狗的SDK有错")
                    ToastUtils.showShort("视频引擎发生错误")
                    finish()
                }

                // The buttons are shown and the dialog dismissed before the conversation listener
                // is attached and the conversation is stored.
                override fun onCalled(newConversation: Conversation?, p1: String?) {

                    XLog.d("收到新的通话请求")
                    findViewById<ImageView>(R.id.ivHangUp).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.ivAnswer).visibility = View.VISIBLE
                    progressDialog?.dismiss()

                    newConversation!!.setConversationListener(object : Conversation.Listener {
                        // Getting the remote stream means the call is connected: the ringtone
                        // stops, the snapshot is hidden and the answer button switches to opening
                        // the door.
                        override fun onStreamReceived(remoteStream: RemoteStream?) {
                            ToastUtils.showShort("已接通")

                            mediaPlayer?.stop()
                            mediaPlayer?.release()
                            // released players must not be touched again in onDestroy
                            mediaPlayer = null

                            findViewById<ImageView>(R.id.ivSnapping).visibility = View.GONE

                            findViewById<ImageView>(R.id.ivAnswer).setImageResource(R.mipmap.ic_kaimen_168x168)
                            // This replaces the accept listener, so later taps on the same button
                            // call open() instead of accepting again.
                            findViewById<ImageView>(R.id.ivAnswer).setOnClickListener {
                                open()
                            }

                            remoteStream!!.enableVideo(true)
                            remoteStream.enableVideo(true)
                            // The remote video is drawn into the guestRenderer view.
                            remoteStream.attach(findViewById<TelteriaVideoView>(R.id.guestRenderer))
                        }

                        // When the remote side closes the call, the screen closes too.
                        override fun onClosed() {
                            ToastUtils.showShort("通话被挂断")
                            finish()
                        }

                        // Status changes are only logged and do not change the UI.
                        override fun onCallResponse(status: CallStatus?) {
                            when (status) {
                                CallStatus.ACCEPTED -> XLog.d("通话被接受")
                                CallStatus.REJECTED -> XLog.d("通话被拒绝")
                                CallStatus.BUSY -> XLog.d("正忙")
                                CallStatus.TIMEOUT -> XLog.d("超时")
                                else -> XLog.d("状态未识别")
                            }
                        }

                        override fun onError(error: TelteriaVideoError?) {
                            XLog.w("通话发生错误>>" + (error?.message ?: "null"))
                            ToastUtils.showShort("通话发生错误")
                            finish()
                        }
                    })

                    this@CallActivity.conversation = newConversation

                }
            })


            // execute() blocks, so the request runs on its own thread and switches to the UI
            // thread only to update the snapshot view.
            thread {
                try {
                    val response = RetrofitHelper.service(DoorService::class.java).ready(
                            guid = guid ?: "",
                            sdid = currentUser.uid
                    ).execute()
                    // A non-success response closes the screen without a message; a thrown
                    // exception shows a toast first.
                    if (RetrofitHelper.isSuccess(response)) {
                        apiReady = response.body()

                        runOnUiThread {

                            findViewById<ImageView>(R.id.ivSnapping).visibility = View.VISIBLE
                            // A null picUrl becomes an empty string, and the logo resource is
                            // passed as the fallback image.
                            RetrofitHelper.bitmap(apiReady?.picUrl ?: "", findViewById(R.id.ivSnapping), R.mipmap.logo_512x512)

                        }
                    } else {
                        finish()
                    }
                } catch (e: Exception) {
                    ToastUtils.showShort("与服务通讯发生错误")
                    finish()
                }
            }
        }
    }


    /**
     * Holds a door response with code, room number, guid and mac, all of them nullable.
     */
    data class Resp(
            var code: Int?,
            var roomNumber: String?,
            var guid: String?,
            var mac: String?
    )

    /**
     * apiReady, its roomNumber and its mac must be non-null here. Otherwise the assertions
     * throw before any request is sent.
     */
    internal fun open() {
        /**
         * The dialog is dismissed in both the failure and response callbacks.
         */
        val dialog = DialogUtils.showProgressDialog(this, "正在开门请稍候")
        /**
         * deviceId is sent empty and houseHoldId as 0, and guid falls back to "0" when apiReady
         * has none.
         */
        RetrofitHelper.service(DoorService::class.java).open(
                roomNumber = apiReady?.roomNumber!!,
                deviceId = "",
                mac = apiReady?.mac!!,
                houseHoldId = 0,
                guid = apiReady?.guid ?: "0"
        ).enqueue(object : Callback<ApiOpenPassword> {
            override fun onFailure(call: Call<ApiOpenPassword>?, t: Throwable?) {
                dialog.dismiss()
                ToastUtils.showShort("开门失败")
            }

            override fun onResponse(call: Call<ApiOpenPassword>?, response: Response<ApiOpenPassword>?) {
                dialog.dismiss()
                try {
                    // Only a successful response gives feedback; if a null response or the check
                    // throws, the catch logs it and shows a generic error.
                    if (RetrofitHelper.isSuccess(response!!)) {
                        ToastUtils.showShort("开门成功")
                    }
                } catch (ex: Exception) {
                    XLog.w("", ex)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }

            }
        })
    }

    /**
     * Teardown closes the conversation, stops the ringtone if it is still ringing, and closes the
     * local stream.
     */
    override fun onDestroy() {
        super.onDestroy()
        conversation?.close()

        // This check is skipped once onStreamReceived has released the player and set it to null.
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }
        localStream?.close()
    }

    /**
     * Returns null when no default sound is set or MediaPlayer.create fails; callers then skip the
     * player through their null-safe calls.
     */
    fun playRingtone(ctx: Context, type: Int): MediaPlayer? {
        val uri = getDefaultRingtoneUri(ctx, type) ?: return null
        val mp = MediaPlayer.create(ctx, uri) ?: return null
        mp.isLooping = true
        mp.start()
        return mp
    }

    /**
     * This returns the user's current default sound for the given RingtoneManager type, or null
     * when it is set to none.
     */
    fun getDefaultRingtoneUri(ctx: Context, type: Int): Uri? {
        return RingtoneManager.getActualDefaultRingtoneUri(ctx, type)
    }

    /**
     * Returns a Ringtone for the same default URI that getDefaultRingtoneUri reads, instead of a
     * looping MediaPlayer.
     */
    fun getDefaultRingtone(ctx: Context, type: Int): Ringtone? {
        return RingtoneManager.getRingtone(ctx, RingtoneManager.getActualDefaultRingtoneUri(ctx, type))

    }
}
