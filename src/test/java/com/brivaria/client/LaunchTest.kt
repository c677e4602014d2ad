package com.brivaria.client

import android.widget.Button
import android.widget.EditText
import com.brivaria.client.activity.LoginActivity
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
}
