/*
 * Screen where the user picks a city, estate, alley, building and room in turn before going on to
 * an application-information screen. Row clicks open the picker screens, and picks arrive as local
 * broadcasts whose action is this class's simple name. The receiver for these is registered in
 * onCreate and unregistered in onDestroy. Each received pick is stored in a field, clears every
 * lower level and refreshes the labels. The next button is enabled only while a room is held, and
 * an ACTION_FINISH broadcast closes the screen.
 */
package com.brivaria.client.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.brivaria.client.Constants
import com.brivaria.client.R
import com.brivaria.client.retrofit.entity.ApiAlleyList
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.entity.ApiEstateList
import com.brivaria.client.retrofit.entity.ApiExistcityList
import com.brivaria.client.retrofit.entity.ApiRoomList
import com.blankj.utilcode.util.ToastUtils

class ApplyCheckInActivity : BaseActivity() {
    companion object {

        /**
         * Extra names read from incoming broadcasts; a sender must use these exact strings.
         */
        const val KEY_CITY_CODE             = "cityCode"
        const val KEY_ESTATEID              = "estateId"
        const val KEY_ALLEYID               = "alleyId"
        const val KEY_BUILDINGID            = "KEY_BUILDINGID"
        const val KEY_ROOM                  = "room"

        fun start(context: Context) {
            context.startActivity(Intent(context, ApplyCheckInActivity::class.java))
        }
    }
    /**
     * Current selection chain; a field is nulled whenever a level above it is replaced.
     */
    var city: ApiExistcityList.City? = null

    var estate: ApiEstateList.Page.Estate? = null

    var alley: ApiAlleyList.Page.Alley? = null

    var building: ApiBuildingList.Page.Building? = null

    var room: ApiRoomList.Page.Room? = null

    var broadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_check_in)
        initToolbar(title = "申请小区")
        initView()
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // Checked before any extras are read, so a finish broadcast never applies picks it
                // carries.
                if (intent.getSerializableExtra("ACTION") as Constants.ACTION? == Constants.ACTION.ACTION_FINISH) {
                    finish()
                    return
                }
                // A newly picked level clears every level below it
                (intent.getParcelableExtra(KEY_CITY_CODE) as ApiExistcityList.City?)?.let {
                    city = it
                    estate = null
                    alley = null
                    building = null
                    this@ApplyCheckInActivity.room = null
                }
                // Runs on every broadcast, not only city ones. For an estate broadcast, this first
                // blanks tvCommunity and tvBuilding, then the estate block below refills
                // tvCommunity.
                city?.let {
                    findViewById<TextView>(R.id.tvCity).text = it.city
                    findViewById<TextView>(R.id.tvCommunity).text = ""
                    findViewById<TextView>(R.id.tvBuilding).text = ""
                }
                (intent.getParcelableExtra(KEY_ESTATEID) as ApiEstateList.Page.Estate?)?.let {
                    estate = it
                    alley = null
                    building = null
                    this@ApplyCheckInActivity.room = null
                }
                estate?.let {
                    findViewById<TextView>(R.id.tvCommunity).text = it.estateName
                    findViewById<TextView>(R.id.tvBuilding).text = ""
                }
                (intent.getParcelableExtra(KEY_ALLEYID) as ApiAlleyList.Page.Alley?)?.let {
                    alley = it
                    building = null
                    this@ApplyCheckInActivity.room = null
                }
                // Picking an alley shows nothing of its own; tvBuilding stays blank until a room
                // arrives.
                alley?.let {
                    findViewById<TextView>(R.id.tvBuilding).text = ""
                }
                (intent.getParcelableExtra(KEY_BUILDINGID) as ApiBuildingList.Page.Building?)?.let {
                    building = it
                    this@ApplyCheckInActivity.room = null
                }
                (intent.getParcelableExtra(Companion.KEY_ROOM) as ApiRoomList.Page.Room?)?.let {
                    this@ApplyCheckInActivity.room = it
                }
                // A building pick nulls room, so the button turns off until a room broadcast comes
                // in.
                this@ApplyCheckInActivity.room?.let {
                    findViewById<TextView>(R.id.tvBuilding).text = "${it.buildingName} ${it.roomNumber}"
                    findViewById<Button>(R.id.btnNext).isEnabled = true
                } ?: run {
                    findViewById<Button>(R.id.btnNext).isEnabled = false
                }
            }
        }
        // The filter action is the simple class name, so only broadcasts with exactly that action
        // reach this receiver. The application context is passed to get the LocalBroadcastManager
        // instance.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver!!, IntentFilter(this.javaClass.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Relies on onCreate having assigned broadcastReceiver; the !! throws otherwise.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver!!)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.portkeys_fragment2, menu)
        // Reuses a shared menu resource and overwrites this item's title for this screen.
        menu?.findItem(R.id.itemShenQin)?.title = "申请记录"

        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item throws here before the super call is reached.
        when(item!!.itemId) {
            R.id.itemShenQin -> {
                ApplicationRecordActivity.start(this@ApplyCheckInActivity)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initView() {
        findViewById<LinearLayout>(R.id.llCity).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                SelectCityActivity.start(this@ApplyCheckInActivity)
            }
        })

        // The estate picker needs a city, so without one only a toast is shown.
        findViewById<LinearLayout>(R.id.llCommunity).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                city?.let {
                    SelectEstateActivity.start(this@ApplyCheckInActivity, it)
                } ?: run {
                    ToastUtils.showShort("请先选择城市")
                }
            }
        })

        // Requires a city and then an estate; it opens the alley picker, passing the chosen
        // estate.
        findViewById<LinearLayout>(R.id.llBuilding).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (city == null) {
                    ToastUtils.showShort("请先选择城市")
                    return
                }
                estate?.let {
                    SelectAlleyActivity.start(this@ApplyCheckInActivity, it)
                } ?: run {
                    ToastUtils.showShort("请先选择小区")
                }
            }
        })

        findViewById<Button>(R.id.btnNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reachable only while a room is held; estate, alley and building are passed as
                // they stand and may still be null.
                ApplicationInformationActivity.start(this@ApplyCheckInActivity, estate, alley, building, room)
            }
        })
    }

}
