/*
 * Shows a rotating door-opening password for one device and counts down to its expiry. start()
 * passes the device, building, room and household ids as extras, which onCreate reads before the
 * first request. Each refresh cancels the countdown, asks the door service for a password, then
 * stores a local-clock expiry in time and restarts the one-second countdown. The countdown calls
 * refresh again once that expiry passes, and a separate timer also calls refresh every ten
 * seconds. onDestroy cancels both timers.
 */
package com.brivaria.client.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle

import com.brivaria.client.R
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.DialogUtils
import com.brivaria.client.utils.TipsUtil
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.retrofit.service.ApiOpenPassword

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_password_open_door.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasswordOpenDoorActivity : BaseActivity() {
    /**
     * Local-clock expiry of the current password in milliseconds, set only by a successful
     * response.
     */
    var time: Long = 0
    var difference: Long = 0
    lateinit var progressDialog: ProgressDialog
    lateinit var device: ApiBuildingList.Page.Building.Device
    var buildingId: Int = 0
    var houseHoldId: Int = 0
    var roomId: Int = 0
    val timer = Timer()
    var countdownTimer = Timer()

    companion object {
        fun start(context: Activity, currentDevice: ApiBuildingList.Page.Building.Device, buildingId: Int, roomId: Int, houseHoldId: Int) {
            context.startActivity(Intent(context, PasswordOpenDoorActivity::class.java).apply {
                putExtra("currentDevice", currentDevice)
                putExtra("buildingId", buildingId)
                putExtra("roomId", roomId)
                putExtra("houseHoldId", houseHoldId)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_open_door)
        initToolbar("开门密码")
        device = intent.getParcelableExtra<ApiBuildingList.Page.Building.Device>("currentDevice")
        // A missing extra leaves -1, which is still sent to the service.
        buildingId = intent.getIntExtra("buildingId", -1)
        roomId = intent.getIntExtra("roomId", -1)
        houseHoldId = intent.getIntExtra("houseHoldId", -1)
        // Independent of the countdown: it calls refresh every 10 seconds after a 10-second delay,
        // whatever the remaining validity.
        timer.schedule(object : TimerTask() {
            override fun run() {
                refresh()
            }
        }, 10000, 10000)
        progressDialog = DialogUtils.showProgressDialog(this, "请稍候")
        refresh()
    }

    private fun startTheTimer() {
        // A cancelled java.util.Timer cannot be scheduled again, so a fresh one replaces it. A
        // screen already destroyed gets none.
        countdownTimer.cancel()
        if (isDestroyed) return
        countdownTimer = Timer()
        countdownTimer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // Whole seconds left, truncated by integer division: 1500 ms left shows 1.
                    val v = (time - System.currentTimeMillis()) / 1000
                    if (v <= 0) {
                        // refresh cancels this countdown first, so a zero value triggers one
                        // request rather than one per tick.
                        refresh()
                        tvValidity.text = "正在更新"
                    } else {
                        tvValidity.text = "$v 秒后更新"
                    }
                }
            }
        }, 0, 1000)
    }

    fun refresh() {
        countdownTimer.cancel()
        RetrofitHelper.service(DoorService::class.java).openPassword(buildingId, roomId, device.deviceId!!, device.deviceUuid!!, houseHoldId, 0).enqueue(object : Callback<ApiOpenPassword> {
            override fun onFailure(call: Call<ApiOpenPassword>?, t: Throwable?) {
                if (progressDialog.isShowing) progressDialog.dismiss()
                TipsUtil.showFailure()
            }

            override fun onResponse(call: Call<ApiOpenPassword>?, response: Response<ApiOpenPassword>?) {
                // Dismissed on any response, successful or not.
                progressDialog.dismiss()
                try {
                    val body = response!!.body()!!
                    // On a non-success result nothing is updated and the countdown stays cancelled
                    // until the periodic timer retries.
                    if (RetrofitHelper.isSuccess(response)) {
                        // The server time comes in seconds.
                        val timestamp = (body.time!!.toLong() * 1000)
                        // The password stays valid until the next full minute of the server time, shifted to the local clock
                        val date = TimeUtils.string2Date(TimeUtils.date2String(Date(timestamp), SimpleDateFormat("yyyy-MM-dd HH:mm:00")))
                        // A server time of 12:00:37 truncates to 12:00:00, so validity ends at
                        // 12:01:00.
                        val realtime = date.time + 60 * 1000
                        // Adds the local-minus-server clock offset: with the local clock 5 s
                        // ahead, time becomes 12:01:05 local.
                        time = realtime + (System.currentTimeMillis() - timestamp)
                        tvPassword.text = "${body.key!!}"
                        startTheTimer()
                    }
                } catch (e: Exception) {
                    // Null bodies or fields from the !! checks end up here too, and the screen
                    // keeps the old password.
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both timers are cancelled so no ticks or refreshes run after the screen is gone.
        timer.cancel()
        countdownTimer.cancel()
    }
}
