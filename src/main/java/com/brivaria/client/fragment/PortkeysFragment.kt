/*
 * Shows the door-access screen: it fetches the user's buildings from the door service, picks the
 * one whose estate matches the estate stored in the local Realm config (or the first), and lists
 * that building's devices in a horizontal, single-select strip. loadBuildings is the one refresh
 * path. It runs when the view is created, from the exception view's refresh button, on a local
 * broadcast whose action is this class's simple name, and whenever the Realm config object
 * changes. initData sets currentBuilding and currentDevice, which the open button and the
 * password, card and face-upload entries then read. open drives a two-phase percentage animation
 * from a Timer, up to 50% while the request is pending and 50 to 100% on success, and restores the
 * idle controls 1.5 seconds after any outcome.
 */
package com.brivaria.client.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivaria.client.R
import com.brivaria.client.activity.ApplyCheckInActivity
import com.brivaria.client.activity.CardManagementActivity
import com.brivaria.client.activity.HouseholdsActivity
import com.brivaria.client.activity.LockRecordActivity
import com.brivaria.client.activity.PasswordOpenDoorActivity
import com.brivaria.client.activity.SwitchCommunityActivity
import com.brivaria.client.realm.RConifg
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.entity.ApiBuildingList
import com.brivaria.client.retrofit.service.DoorService
import com.brivaria.client.utils.TipsUtil
import com.brivaria.client.view.SimpleViewHolder
import com.brivaria.client.view.exception.ExceptionView
import com.brivaria.client.view.exception.PortkeysExceptionViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.retrofit.service.ApiOpenPassword
import io.realm.ObjectChangeSet
import io.realm.RealmObjectChangeListener
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * mRealm, mHandler, mActivity and dismissProgressDialog used below come from BaseFragment.
 */
class PortkeysFragment : BaseFragment() {
    companion object {
        /**
         * The argument Bundle stays empty; nothing in this fragment reads arguments.
         */
        fun newInstance(): PortkeysFragment {
            val fragment = PortkeysFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    lateinit var rootView: View
    /**
     * Assigned only from a successful building-list response, just before initData reads it.
     */
    lateinit var body: ApiBuildingList
    /**
     * Kept in a field so the listener can pass itself to removeChangeListener once the activity is
     * gone.
     */
    lateinit var realmObjectChangeListener: RealmObjectChangeListener<RConifg>
    /**
     * Set by initData to the building matching the config's estate, or to the first building; the
     * click handlers read it with !! and expect a load to have finished.
     */
    var currentBuilding: ApiBuildingList.Page.Building? = null
    /**
     * Starts as the first device of the building and is replaced when a device row is tapped; open
     * and password opening need it to be non-null.
     */
    var currentDevice: ApiBuildingList.Page.Building.Device? = null
    /**
     * Holds the same list object as currentBuilding.deviceList, so the adapter's current flags are
     * written into the building data itself.
     */
    var deviceList: List<ApiBuildingList.Page.Building.Device?>? = null
    lateinit var devicesAdapter: DevicesAdapter
    /**
     * Set true when an open request starts; each outcome clears it inside the delayed 1.5 second
     * reset.
     */
    var isOpening = false
    /**
     * Kept so onDestroy can unregister the same instance.
     */
    var receiver: BroadcastReceiver? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                loadBuildings()
            }

        }


        // The action is the class's simple name, so any local broadcast with that action reloads
        // the building list; this registration is paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(receiver!!, IntentFilter(javaClass.simpleName));


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_portkeys, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        // The holder provides the loading, retry, empty and content states. Refresh reloads, and
        // the empty-state action opens check-in application, because an empty building list is
        // what shows that state.
        view.findViewById<ExceptionView>(R.id.evBase).setHolder(PortkeysExceptionViewHolder(activity!!))
        view.findViewById<ExceptionView>(R.id.evBase).holder.setOnClickRefresh {
            loadBuildings()
        }.setOnClickEmpty {
            ApplyCheckInActivity.start(activity!!)
        }
        view.findViewById<Toolbar>(R.id.mToolbar).inflateMenu(R.menu.portkeys_fragment)
        // Only itemShenQin is consumed; any other item returns false and is left unhandled.
        view.findViewById<Toolbar>(R.id.mToolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.itemShenQin -> {
                    SwitchCommunityActivity.start(activity!!)
                    return@setOnMenuItemClickListener true
                }

            }
            return@setOnMenuItemClickListener false
        }
        devicesAdapter = DevicesAdapter()

        view.findViewById<RecyclerView>(R.id.rvDevices).adapter = devicesAdapter

        // A grid with span count 1 laid out horizontally gives a single row of devices that
        // scrolls sideways.
        view.findViewById<RecyclerView>(R.id.rvDevices).layoutManager = GridLayoutManager(activity, 1, GridLayoutManager.HORIZONTAL, false)

        loadBuildings()

        realmObjectChangeListener = object : RealmObjectChangeListener<RConifg> {
            override fun onChange(t: RConifg?, changeSet: ObjectChangeSet?) {
                // If the activity is null or destroyed, the listener detaches itself instead of
                // reloading into a view that is gone.
                if (activity == null || activity!!.isDestroyed) {
                    t?.removeChangeListener(realmObjectChangeListener)
                } else {
                    loadBuildings()
                }

            }
        }
        // The listener is attached only when a config row already exists; without one, config
        // changes never trigger a reload.
        mRealm.where(RConifg::class.java).findFirst()?.let {
            it.addChangeListener(realmObjectChangeListener)
        }
        view.findViewById<LinearLayout>(R.id.llPasswordOpen).setOnClickListener {
            // Type "2" in the open door type list enables password opening; no list means no restriction
            if (currentBuilding!!.openDoorTypeList?.indexOf("2") != -1) {
                currentDevice?.let {
                    // A null buildingId returns from the click without starting anything; roomId
                    // and houseHoldId are asserted non-null. With no current device the tap does
                    // nothing.
                    PasswordOpenDoorActivity.start(activity!!, it, currentBuilding?.buildingId ?: return@setOnClickListener, currentBuilding?.roomId!!, currentBuilding?.houseHoldId!!)
                }
            } else {
                ToastUtils.showShort("你的小区暂不支持此开门方式")
            }

        }
        view.findViewById<ImageView>(R.id.ivStart).setOnClickListener {
            open()

        }
        view.findViewById<LinearLayout>(R.id.llVisitorsRecord).setOnClickListener {
            LockRecordActivity.start(activity!!)
        }

        view.findViewById<LinearLayout>(R.id.llCardManagement).setOnClickListener {
            // currentBuilding is passed as it is and may still be null if no load has finished.
            CardManagementActivity.start(activity!!, currentBuilding)
        }

        view.findViewById<TextView>(R.id.tvUploadFace).setOnClickListener {

            HouseholdsActivity.start(activity!!, currentBuilding!!.roomId!!)

        }
    }

    /**
     * Starts a remote door open for the current device. It disables the start button, animates a
     * percentage, sends the request, and on every outcome shows a result and re-enables the button
     * after 1.5 seconds.
     */
    private fun open() {
        // Type "4" in the open door type list enables remote opening; no list means no restriction
        if (currentBuilding!!.openDoorTypeList?.indexOf("4") != -1) {
            if (currentDevice != null) {
                val houseHoldId = currentBuilding!!.houseHoldId!!
                isOpening = true

                view!!.findViewById<ImageView>(R.id.ivStart).isEnabled = false
                view!!.findViewById<TextView>(R.id.tvStatusDescription).text = "正在开门,请稍后..."

                // The old timer is cancelled before it is replaced, so two timers never write the
                // percentage at the same time.
                progressTimer?.cancel()
                progressTimer = Timer();

                // A local captured by the tick task and by both callbacks, so the success phase
                // continues on the same counter; it is written on the Timer thread.
                var progress = 0


                // Progress runs up to 50% while the request is pending
                progressTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        // Each 17 ms tick adds 2. After 25 ticks (about 425 ms) it reaches 50 and
                        // is then held there until the response arrives.
                        progress += 2
                        if (progress > 50) {
                            progress = 50
                        }


                        // A tick posted just before the fragment is destroyed finds no view.
                        mActivity?.runOnUiThread {
                            view?.findViewById<TextView>(R.id.tvState)?.text = "${progress}%"

                        }


                    }
                }, 0, 17);

                (RetrofitHelper.service(DoorService::class.java)).open(currentBuilding!!.roomNumber!!, currentDevice!!.deviceId!!, currentDevice!!.deviceUuid!!, houseHoldId).enqueue(object : Callback<ApiOpenPassword> {
                    override fun onFailure(call: Call<ApiOpenPassword>?, t: Throwable?) {
                        // Once the user has left the screen there is no view to show the result in.
                        val view = view ?: return
                        // Cancelling freezes the percentage at whatever value it had reached.
                        progressTimer?.cancel()
                        // The reset is delayed 1500 ms so the failure icon set just below stays on
                        // screen first; the delayed block then restores the idle label, prompt and
                        // enabled button.
                        mHandler.postDelayed({
                            isOpening = false
                            view.findViewById<ImageView>(R.id.ivStart).isEnabled = true
                            view.findViewById<TextView>(R.id.tvState).text = "开门"
                            view.findViewById<ImageView>(R.id.ivStartx).visibility = View.INVISIBLE
                            view.findViewById<TextView>(R.id.tvState).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.tvStatusDescription).text = "请开启蓝牙,并靠近门禁,点击开门"

                        }, 1500)




                        view.findViewById<TextView>(R.id.tvStatusDescription).text = "开门失败"
                        view.findViewById<ImageView>(R.id.ivStartx).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.tvState).visibility = View.INVISIBLE

                        view.findViewById<ImageView>(R.id.ivStartx).setImageResource(R.mipmap.ic_shibai_108x108)
                    }

                    override fun onResponse(call: Call<ApiOpenPassword>?, response: Response<ApiOpenPassword>?) {
                        val view = view ?: return
                        try {
                            // A null response throws at the !! and ends in the catch below, like
                            // any other exception raised while handling the response.
                            if (RetrofitHelper.isSuccess(response!!)) {
                                progressTimer?.cancel()
                                // Forcing 50 makes the second phase start at the midpoint even
                                // when the first phase was still climbing. For example, a reply at
                                // 200 ms finds about 24, which jumps to 50.
                                progress = 50
                                progressTimer = Timer();
                                // On success the progress runs from 50% to 100%
                                progressTimer?.schedule(object : TimerTask() {
                                    override fun run() {
                                        // From 50, 25 ticks of 2 reach 100 after about 425 ms, and
                                        // then the success state is shown.
                                        progress += 2
                                        if (progress >= 100) {
                                            // progress goes back to 50 before the UI work is posted,
                                            // so a later tick cannot show a value above 100.
                                            progress = 50
                                            activity?.runOnUiThread {
                                                mHandler.postDelayed({
                                                    isOpening = false

                                                    view.findViewById<ImageView>(R.id.ivStart).isEnabled = true
                                                    view.findViewById<TextView>(R.id.tvState).text = "开门"
                                                    view.findViewById<ImageView>(R.id.ivStartx).visibility = View.INVISIBLE
                                                    view.findViewById<TextView>(R.id.tvState).visibility = View.VISIBLE
                                                    view.findViewById<TextView>(R.id.tvStatusDescription).text = "请开启蓝牙,并靠近门禁,点击开门"

                                                }, 1500)

                                                // The success text and icon appear at once; the
                                                // posted block above clears them 1500 ms later.
                                                view.findViewById<TextView>(R.id.tvStatusDescription).text = "开门成功"
                                                view.findViewById<ImageView>(R.id.ivStartx).visibility = View.VISIBLE
                                                view.findViewById<TextView>(R.id.tvState).visibility = View.INVISIBLE
                                                view.findViewById<ImageView>(R.id.ivStartx).setImageResource(R.mipmap.ic_chenggong_108x108)


                                            }

                                            // The task cancels its own timer, so no tick runs
                                            // after the success state is posted.
                                            progressTimer?.cancel()

                                        } else {
                                            mActivity?.runOnUiThread {
                                                view.findViewById<TextView>(R.id.tvState).text = "${progress}%"

                                            }
                                        }


                                    }
                                }, 0, 17);


                            } else {
                                // On a non-success reply the failure text appears along with the
                                // percentage reached so far, with no failure icon, followed by the
                                // same delayed reset.
                                progressTimer?.cancel()
                                mActivity?.runOnUiThread {
                                    view.findViewById<TextView>(R.id.tvStatusDescription).text = "开门失败"
                                    view.findViewById<TextView>(R.id.tvState).text = "${progress}%"
                                }
                                mHandler.postDelayed({
                                    isOpening = false

                                    view.findViewById<ImageView>(R.id.ivStart).isEnabled = true
                                    view.findViewById<TextView>(R.id.tvState).text = "开门"
                                    view.findViewById<ImageView>(R.id.ivStartx).visibility = View.INVISIBLE
                                    view.findViewById<TextView>(R.id.tvState).visibility = View.VISIBLE
                                    view.findViewById<TextView>(R.id.tvStatusDescription).text = "请开启蓝牙,并靠近门禁,点击开门"

                                }, 1500)
                            }
                        } catch (e: Exception) {
                            // This path shows a toast and the failure icon, then restores the idle
                            // controls after 1500 ms, the same as onFailure.
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            mHandler.postDelayed({
                                isOpening = false

                                view.findViewById<ImageView>(R.id.ivStart).isEnabled = true
                                view.findViewById<TextView>(R.id.tvState).text = "开门"
                                view.findViewById<ImageView>(R.id.ivStartx).visibility = View.INVISIBLE
                                view.findViewById<TextView>(R.id.tvState).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.tvStatusDescription).text = "请开启蓝牙,并靠近门禁,点击开门"

                            }, 1500)

                            view.findViewById<TextView>(R.id.tvStatusDescription).text = "失败"
                            view.findViewById<ImageView>(R.id.ivStartx).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.tvState).visibility = View.INVISIBLE
                            view.findViewById<ImageView>(R.id.ivStartx).setImageResource(R.mipmap.ic_shibai_108x108)


                        }
                    }
                })
            }


        } else {

            ToastUtils.showShort("你的小区暂不支持此开门方式")


        }


    }

    /**
     * Shared by both phases of open and by onDestroy; it is always cancelled before a new Timer
     * takes its place.
     */
    var progressTimer: Timer? = null

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks so no more percentage updates are posted after the fragment is
        // destroyed.
        progressTimer?.cancel()
        val instance = LocalBroadcastManager.getInstance(activity!!)
        receiver?.let {
            instance.unregisterReceiver(it)
        }

    }

    /**
     * Shows the loading state, then fetches the buildings. Success stores body and runs initData;
     * a network failure, a non-success reply or any exception in handling ends in the retry view.
     */
    private fun loadBuildings() {
        rootView.findViewById<ExceptionView>(R.id.evBase).showLoadingView()
        (RetrofitHelper.service(DoorService::class.java)).buildingList().enqueue(object : Callback<ApiBuildingList> {
            override fun onFailure(call: Call<ApiBuildingList>?, t: Throwable?) {
                rootView.findViewById<ExceptionView>(R.id.evBase).showRetryView()
                TipsUtil.showFailure()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiBuildingList>?, response: Response<ApiBuildingList>?) {
                // Runs only on the response path; onFailure does not call it.
                dismissProgressDialog()
                try {
                    if (RetrofitHelper.isSuccess(response!!)) {
                        // A null body throws at the !! and is caught below, which shows the toast
                        // and the retry view.
                        body = response.body()!!
                        initData()

                    } else {
                        rootView.findViewById<ExceptionView>(R.id.evBase).showRetryView()

                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    rootView.findViewById<ExceptionView>(R.id.evBase).showRetryView()


                }
            }
        })
    }

    /**
     * Turns body into screen state: the empty view for no buildings, otherwise the selected
     * building, its device list with the first device selected, the community name and the
     * face-upload entry.
     */
    private fun initData() {
        // A null page or list throws, and loadBuildings's catch shows the retry view.
        val list = body.page!!.list!!

        if (list.isEmpty()) {
            rootView.findViewById<ExceptionView>(R.id.evBase).showEmptyView()
            return

        }

        rootView.findViewById<ExceptionView>(R.id.evBase).showContentView()
        // A missing config throws here. The catch in loadBuildings turns this into a toast and the
        // retry view.
        val config = mRealm.where(RConifg::class.java).findFirst() ?: throw NullPointerException()
        // Stays 0 when the config has no currentEstateId or no building matches. The loop does not
        // break, so the last match wins: estate ids [A, B, B] with config B give index 2.
        var checkedIndex = 0
        config.currentEstateId?.let {
            list.forEachIndexed { index, building ->
                if (building.estateId == config.currentEstateId) {
                    checkedIndex = index
                }
            }
        }

        currentBuilding = list[checkedIndex]
        rootView.findViewById<TextView>(R.id.tvCommunity).text = currentBuilding!!.estateName.toString()
        // A null deviceList throws here and ends in the retry view through loadBuildings's catch.
        deviceList = currentBuilding!!.deviceList!!

        if (deviceList!!.isNotEmpty()) {
            // Marks the first row as checked, matching currentDevice set just below.
            deviceList!![0]!!.current = true
        }

        devicesAdapter.notifyDataSetChanged()
        // With an empty device list no device is current, so the open and password taps do nothing.
        currentDevice = deviceList!!.firstOrNull()

        // Type "5" in the open door type list enables face upload; no list means no restriction
        if (currentBuilding!!.openDoorTypeList?.indexOf("5") != -1) {
            // Shown when type "5" is in the list or the list is null, and hidden otherwise.
            view!!.findViewById<TextView>(R.id.tvUploadFace).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.tvUploadFace).visibility = View.GONE

        }

    }

    /**
     * Binds straight from the fragment's deviceList, with no copy, so notifyDataSetChanged after
     * initData or a tap is enough to refresh it.
     */
    inner class DevicesAdapter : RecyclerView.Adapter<SimpleViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false))
        }

        override fun getItemCount(): Int {
            // Reports zero rows until initData has assigned a list.
            return deviceList?.size ?: 0
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            // Null entries are asserted away; a null device in the list throws during binding.
            val item = deviceList!![position]!!

            val itemView = holder.itemView
            itemView.findViewById<TextView>(R.id.tvDeviceName).text = item.deviceName

            if (item.current == true) {
                itemView.findViewById<ImageView>(R.id.ivChecked).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.ivChecked).visibility = View.INVISIBLE
            }


            // A tap clears every flag, marks this item, makes it currentDevice and rebinds all
            // rows, so exactly one check mark shows.
            itemView.setOnClickListener {

                deviceList!!.forEach {
                    it!!.current = false
                }

                item.current = true
                currentDevice = item
                notifyDataSetChanged()
            }


        }

    }
}
