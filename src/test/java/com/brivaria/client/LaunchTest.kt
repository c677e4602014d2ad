package com.brivaria.client

import android.widget.Button
import android.widget.EditText
import com.brivaria.client.activity.LoginActivity
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.RetrofitHelper2
import com.brivaria.client.retrofit.service.GroupService
import com.brivaria.client.retrofit.service.UserService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class LaunchTest : AppTest() {
    /** The Application starts and the launcher opens the login screen with its fields. */
    @Test
    fun launcherOpensLoginWithItsFields() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AppContext)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals("", activity.findViewById<EditText>(R.id.etUserName).text.toString())
        assertEquals("登录", activity.findViewById<Button>(R.id.btnLogin).text.toString())
    }

    /** On a first launch nothing is stored yet: both servers still get the requests and answer that no one is logged in. */
    @Test
    fun requestsBeforeAnyLoginAreAnswered() {
        assertEquals(401, RetrofitHelper.service(UserService::class.java).info().execute().body()!!.code)
        assertEquals("not-authorised", RetrofitHelper2.service(GroupService::class.java).category(1, 0, 1, 0).execute().body()!!.code)
    }
}
