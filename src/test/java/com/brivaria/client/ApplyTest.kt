/*
 * Exercises the move-in application flow, its record list, and one screen's broadcast receiver
 * lifecycle. openApply logs in and walks from the keys tab menu through the switch screen's menu
 * to the apply screen, keeping the switch screen in a field for later menu clicks. The pickers
 * start one another, so the private next() reads started activities from the application's shadow
 * rather than from one activity. row, pick and choose wait for lists to load or drive the
 * AlertDialogs the form shows. idle() runs between picks and reads so that broadcast results reach
 * the form before its texts are checked.
 */
package com.brivaria.client

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brivaria.client.activity.ApplicationInformationActivity
import com.brivaria.client.activity.HouseholdsActivity
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.fragment.PortkeysFragment
import com.brivaria.client.view.exception.ExceptionView
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.ui.AlbumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ApplyTest : AppTest() {
    /**
     * Set by openApply; the record test goes back through this screen's menu.
     */
    lateinit var switch: Activity

    /** Applying to move in, then its record: pickers by broadcast (a higher pick clears the lower ones), the form's
     *  pickers and ID-card recognition, its checks, submit; the record then shows the application. */
    @Test
    fun applyToMoveInThenSeeTheRecord() {
        val apply = openApply("13800000001")
        click(apply, R.id.llCommunity)
        // Choosing a community before a city is refused with a toast, and no picker opens.
        assertEquals("请先选择城市", lastToast())
        click(apply, R.id.llCity)
        val city = next()
        pick(city, "广州市")
        // After a city is picked, the city picker's ExceptionView shows only its content, the
        // swipe refresh layout.
        assertEquals(listOf(city.findViewById<View>(R.id.swipeRefreshLayout)), shown(city.findViewById(R.id.evBase)))
        // Each pick opens the next picker in turn: community, street, building, room.
        for (name in listOf("锦绣花园", "锦绣路", "A座", "A1201房")) pick(next(), name)
        idle()
        // Building and room are joined into one text, with the room shown without its 房 suffix:
        // "A座" and "A1201房" give "A座 A1201".
        assertEquals(listOf("广州市", "锦绣花园", "A座 A1201"), listOf(text(apply, R.id.tvCity), text(apply, R.id.tvCommunity), text(apply, R.id.tvBuilding)))
        assertTrue(city.isFinishing)
        val btnNext = apply.findViewById<View>(R.id.btnNext)
        assertTrue(btnNext.isEnabled)
        // Picking another community clears the building and disables Next until a new street,
        // building and room are chosen.
        click(apply, R.id.llCommunity)
        pick(next(), "翠园小区")
        idle()
        assertEquals("", text(apply, R.id.tvBuilding))
        assertFalse(btnNext.isEnabled)
        for (name in listOf("一街", "1栋", "102房")) pick(next(), name)
        idle()
        assertEquals("1栋 102", text(apply, R.id.tvBuilding))
        btnNext.performClick()

        val info = next() as ApplicationInformationActivity
        choose(info, R.id.llSelectTheInputMethod, 1)
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.llManualEntry).visibility)
        choose(info, R.id.llSelectTheInputMethod, 0)
        assertEquals(View.GONE, info.findViewById<View>(R.id.llManualEntry).visibility)
        click(info, R.id.llAddPhotos)
        assertEquals(AlbumActivity::class.java.name, shadowOf(info).nextStartedActivity.component!!.className)
        // The picker's choice: album 2.0.2 hands the picked files to the Action that start() stored.
        val card = File(info.cacheDir, "card.jpg")
        card.writeText("""{"姓名":"王小明","民族":"汉","住址":"广州市天河区一路1号","公民身份号码":"44010619900102123","出生":"19900102","性别":"男"}""")
        AlbumActivity.sResult.onAction(1, arrayListOf(AlbumFile().apply { path = card.path }))
        waitFor { text(info, R.id.etName) == "王小明" }
        assertEquals(listOf("男", "汉", "1990-01-02", "广州市天河区一路1号"),
                listOf(text(info, R.id.tvGender), text(info, R.id.tvNation), text(info, R.id.tvBirthday), text(info, R.id.etResidenceAddress)))
        // Recognition also opens the manual-entry panel, which picking input method 0 had hidden.
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.llManualEntry).visibility)

        choose(info, R.id.llGender, 1)
        choose(info, R.id.llNation, 0)
        choose(info, R.id.llCustomerType, 0)
        click(info, R.id.llBirthday)
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // updateDate takes a zero-based month, so 2 is March and the form shows 2001-03-07.
        date.updateDate(2001, 2, 7)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        with(info.applicationInformation) {
            // Gender item 1 is stored as 女 and nation item 0 as 汉族; customer type item 0 is stored
            // as 1.
            assertEquals(listOf("女", "汉族", "2001-03-07", 1, 1), listOf(sex, nation, birthday, customerType, importType))
        }
        assertEquals(listOf("女", "汉族", "2001-03-07", "业主"),
                listOf(text(info, R.id.tvGender), text(info, R.id.tvNation), text(info, R.id.tvBirthday), text(info, R.id.tvCustomerType)))

        click(info, R.id.btnSubmit)
        // Submit with the phone still empty is refused with the fill-in toast.
        assertEquals("请将信息填充完整", lastToast())
        info.findViewById<EditText>(R.id.etPhone).setText("13800000001")
        click(info, R.id.btnSubmit)
        // With the phone filled in, the next refusal is on the ID number; it clears once
        // etIDNumber holds the 18-digit value below.
        assertEquals("请输入正确的身份证号码", lastToast())
        info.findViewById<EditText>(R.id.etIDNumber).setText("440106199001021234")
        click(info, R.id.btnSubmit)
        // A successful submit finishes both the form and the apply screen it came from.
        waitFor { info.isFinishing && apply.isFinishing }
        assertEquals("提交成功,请等待审核", lastToast())

        // The switch screen's menu leads to a screen whose own menu opens the records list.
        shadowOf(switch).clickMenuItem(R.id.itemShenQin)
        val again = next()
        shadowOf(again).clickMenuItem(R.id.itemShenQin)
        val record = texts(row(next(), "王小明"))
        assertTrue(record.toString(), record.containsAll(listOf("未审核", "13800000001", "业主", "翠园小区", "一街", "1栋 102")))
    }

    /** Application records' empty branch and ExceptionView: with no application only the empty view shows; its button reloads. */
    @Test
    fun recordsWithoutApplicationsShowOnlyTheEmptyView() {
        // This mobile has no application, so the records list comes back empty.
        shadowOf(openApply("13800000002")).clickMenuItem(R.id.itemShenQin)
        val ev = next().findViewById<ExceptionView>(R.id.evBase)
        waitFor { shown(ev) == listOf(ev.holder.mEmptyView) }
        ev.holder.mEmptyView.findViewById<View>(R.id.btnExRefresh).performClick()
        // The refresh button shows only the loading view while the reload is under way.
        assertEquals(listOf(ev.holder.mLoadingView), shown(ev))
        waitFor { shown(ev) == listOf(ev.holder.mEmptyView) }
    }

    /** A closed households screen no longer hears the broadcast that finishes it. */
    @Test
    fun closedHouseholdsScreenStopsListening() {
        logIn()
        val households = Robolectric.buildActivity(HouseholdsActivity::class.java).setup()
        // The screen is destroyed before the broadcast, so a receiver still registered would
        // finish it.
        households.pause().stop().destroy()
        // sendBroadcastSync delivers on this thread; the action is the activity's simple name.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(Intent(HouseholdsActivity::class.java.simpleName))
        assertFalse(households.get().isFinishing)
    }

    /** Logs in, then keys tab menu → switch community → its menu → ApplyCheckInActivity. */
    private fun openApply(mobile: String): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUserName).setText(mobile)
        login.findViewById<EditText>(R.id.etPassword).setText("123456")
        click(login, R.id.btnLogin)
        waitFor { login.isFinishing }
        val main = next() as MainActivity
        val keys = main.supportFragmentManager.fragments.first { it is PortkeysFragment }
        keys.view!!.findViewById<Toolbar>(R.id.mToolbar).menu.performIdentifierAction(R.id.itemShenQin, 0)
        switch = next()
        shadowOf(switch).clickMenuItem(R.id.itemShenQin)
        return next()
    }

    /** Builds the activity the app started last. */
    private fun next(): Activity {
        // Reads from the application's queue, because which activity started the picker varies
        // along the chain.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The ExceptionView's visible children; tests compare them with a single expected child.
     */
    private fun shown(ev: ExceptionView) = (0 until ev.childCount).map { ev.getChildAt(it) }.filter { it.visibility == View.VISIBLE }

    /** The list row showing [text], once loaded. */
    private fun row(a: Activity, text: String): View {
        var row: View? = null
        // rows rebinds the whole list on each round, so the lookup repeats until the row with that
        // text has loaded.
        waitFor { row = rows(a.findViewById(R.id.rvList)).firstOrNull { text in texts(it) }; row != null }
        return row!!
    }

    private fun pick(a: Activity, text: String) = row(a, text).performClick()

    /** Clicks [id], then item [item] of the AlertDialog it shows. */
    private fun choose(a: Activity, id: Int, item: Int) {
        click(a, id)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
    }
}
