/*
 * Exercises the mine tab after logging in as the seeded resident. Each test opens a screen from
 * the tab with open, drives it and checks both the UI and the server, read through UserService.
 * Tests that change the resident's data on the server set it back at the end with direct service
 * calls, because other tests expect the seeded profile.
 */
package com.brivaria.client

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import com.blankj.utilcode.util.ReflectUtils
import com.brivaria.client.activity.AboutActivity
import com.brivaria.client.activity.DoNotDisturbActivity
import com.brivaria.client.activity.FeedbackActivity
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.PersonalDataActivity
import com.brivaria.client.activity.SettingActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.service.UserService
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.ui.AlbumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The mine tab of the seeded resident, its profile, do-not-disturb, settings, feedback and about screens. */
class MineTest : AppTest() {
    lateinit var main: MainActivity
    lateinit var mine: View

    /** Logs in as the seeded resident and opens the mine tab. */
    private fun login() {
        main = logIn()
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        // Index 2 matches the tab selected above; its view exists once that tab is shown.
        mine = main.mFragments[2].view!!
        // The name appears once the user info request has been answered.
        waitFor { text(mine, R.id.tvUserName) == "张三" }
    }

    /** Clicks [id] in [v] and builds the screen [from] started. */
    private fun <T : Activity> open(from: Activity, v: View, id: Int, c: Class<T>): T {
        v.findViewById<View>(id).performClick()
        // next builds the activity whose start intent from recorded.
        return next(from, c)
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Reads the profile straight from the server, without the screens.
     */
    private fun info() = RetrofitHelper.service(UserService::class.java).info().execute().body()!!.info!!

    /** Header; profile edit refused without a new picture, then picture, birthday, gender, name saved; header reloads. */
    @Test
    fun profileEditIsSavedAndReloadsTheHeader() {
        login()
        val pd = open(main, mine, R.id.ivEditor, PersonalDataActivity::class.java)
        val v = pd.window.decorView
        waitFor { text(v, R.id.etPhone) == "13800000001" }
        assertEquals("张三", text(v, R.id.etName))
        assertEquals(R.id.rbSex1, pd.findViewById<RadioGroup>(R.id.rgGender).checkedRadioButtonId)
        v.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("请将信息填充完整", lastToast())
        // The refused save leaves the screen open.
        assertFalse(pd.isFinishing)

        v.findViewById<View>(R.id.llHeadPortrait).performClick()
        assertEquals(AlbumActivity::class.java.name, shadowOf(pd).nextStartedActivity.component!!.className)
        val picked = File.createTempFile("head", ".png").apply { deleteOnExit() }
        // Overwrites the empty temp file with the test image.
        File("stubs/snapshot.png").copyTo(picked, true)
        // Delivers the picked file through the album's static callback instead of the album
        // screens.
        AlbumActivity.sResult.onAction(1, arrayListOf(AlbumFile().apply { path = picked.path }))
        // url is set once the picture has been uploaded.
        waitFor { pd.url != null }
        v.findViewById<View>(R.id.llBirthDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so month 2 gives 1991-03-04 in the text checked below.
        picker.updateDate(1991, 2, 4)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The date listener's change reaches the view only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1991-03-04", text(v, R.id.tvBirthDate))
        v.findViewById<View>(R.id.rbSex2).performClick()
        v.findViewById<EditText>(R.id.etName).setText("张小三")
        v.findViewById<View>(R.id.btnSave).performClick()
        // Saving closes the screen, and the tab reloads its header with the new name.
        waitFor { pd.isFinishing && text(mine, R.id.tvUserName) == "张小三" }
        assertEquals("保存成功", lastToast())
        // Reads the model field of the object in the head image's tag, which must be the uploaded
        // URL.
        assertEquals(pd.url, ReflectUtils.reflect(mine.findViewById<ImageView>(R.id.ivHeadPortrait).tag).field("model").get<String>())
        val info = info()
        // The second gender radio is stored as 2.
        assertEquals(listOf("1991-03-04", 2, pd.url), listOf(info.birthday, info.sex, info.headPic))
        // Restores the seeded profile for later tests.
        RetrofitHelper.service(UserService::class.java).update("13800000001", "张三", "1990-01-02", 1, server.base + "pic/head1_0.jpg").execute()
    }

    /** The server's mode is checked; another row sets that mode, checked alone and kept by the server. */
    @Test
    fun doNotDisturbShowsAndSetsTheMode() {
        login()
        val dnd = open(main, mine, R.id.llDisturb, DoNotDisturbActivity::class.java)
        val boxes = listOf(R.id.checkBox1, R.id.checkBox2, R.id.checkBox3).map { dnd.findViewById<CheckBox>(it) }
        // The third box is checked for the seeded mode.
        waitFor { boxes[2].isChecked }
        dnd.findViewById<View>(R.id.constraintLayout2).performClick()
        waitFor { !boxes[2].isChecked }
        // Clicking the second row leaves only its box checked.
        assertEquals(listOf(false, true, false), boxes.map { it.isChecked })
        assertEquals(2, info().closeTips)
        // Sets the mode back to 0 on the server for later tests.
        RetrofitHelper.service(UserService::class.java).tips(0, "").execute()
    }

    /** About shows the package's version name; feedback refuses an empty contact and closes with one. */
    @Test
    fun aboutAndFeedback() {
        login()
        val about = open(main, mine, R.id.llAbout, AboutActivity::class.java)
        val app = RuntimeEnvironment.getApplication()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // Must be non-empty, or the next check would pass on two empty texts.
        assertTrue(!version.isNullOrEmpty())
        assertEquals(version, text(about.window.decorView, R.id.tvVersionName))

        val feedback = open(main, mine, R.id.LlFeedback, FeedbackActivity::class.java)
        feedback.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("请输入你的联系方式", lastToast())
        // With no contact the screen stays open.
        assertFalse(feedback.isFinishing)
        feedback.findViewById<EditText>(R.id.etContactInformation).setText("13800000001")
        feedback.findViewById<View>(R.id.btnSubmit).performClick()
        // With a contact the screen finishes right after the click.
        assertTrue(feedback.isFinishing)
    }

    /** Clear cache tells so; logout opens login and closes the open screens. */
    @Test
    fun settingsClearCacheAndLogout() {
        login()
        val setting = open(main, mine, R.id.llSet, SettingActivity::class.java)
        setting.findViewById<View>(R.id.llClearCache).performClick()
        assertEquals("已清除", lastToast())
        setting.findViewById<View>(R.id.llLogout).performClick()
        // Runs what logout posted before the started login screen is read.
        shadowOf(Looper.getMainLooper()).idle()
        next(setting, LoginActivity::class.java)
        // Logout finishes every open screen, main included.
        assertTrue(setting.isFinishing && main.isFinishing)
    }
}
