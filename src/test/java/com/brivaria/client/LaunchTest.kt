/*
 * Checks start-up paths: the launcher intent and the empty login form, main recreated after logIn,
 * the warning dialog's labels, and requests made before any login. Both Retrofit helpers must
 * reach their servers with nothing stored and get a not-logged-in code back, each in its own form.
 */
package com.brivaria.client

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.RetrofitHelper2
import com.brivaria.client.retrofit.service.GroupService
import com.brivaria.client.retrofit.service.UserService
import com.brivaria.client.utils.DialogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Extends AppTest for the stub server and the logIn helper.
 */
class LaunchTest : AppTest() {
    /** The Application starts and the launcher opens the login screen with its fields. */
    @Test
    fun launcherOpensLoginWithItsFields() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AppContext)
        // Resolved from the manifest's launcher entry; it must name LoginActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        // With no login saved, the user name field starts empty.
        assertEquals("", activity.findViewById<EditText>(R.id.etUserName).text.toString())
        assertEquals("登录", activity.findViewById<Button>(R.id.btnLogin).text.toString())
    }

    /** Recreated (as on rotation), the main screen keeps one fragment per tab, the ones its tabs switch. */
    @Test
    fun recreatedMainKeepsOneFragmentPerTab() {
        logIn()
        // recreate() destroys and rebuilds the activity; the fragments the manager restores must
        // be the same objects as mFragments, with no extra copies.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        assertEquals(main.mFragments, main.supportFragmentManager.fragments)
    }

    /** The warning dialog's buttons read 确定 and 取消. */
    @Test
    fun warningDialogTellsConfirmFromCancel() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The listener does nothing because only the button labels are checked.
        val dialog = DialogUtils.showWarningDialog(login, null, "删除?", object : DialogUtils.OnClickListener {
            override fun onPositiveClick(dialog: DialogInterface, id: Int) {}
            override fun onNegativeClick(dialog: DialogInterface, id: Int) {}
        })
        assertEquals(listOf("确定", "取消"), listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { dialog.getButton(it).text.toString() })
    }

    /** On a first launch nothing is stored yet: both servers still get the requests and answer that no one is logged in. */
    @Test
    fun requestsBeforeAnyLoginAreAnswered() {
        assertEquals(401, RetrofitHelper.service(UserService::class.java).info().execute().body()!!.code)
        // The second server signals the same state with a string code instead of 401.
        assertEquals("not-authorised", RetrofitHelper2.service(GroupService::class.java).category(1, 0, 1, 0).execute().body()!!.code)
    }
}
