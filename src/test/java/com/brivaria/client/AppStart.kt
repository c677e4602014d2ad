/*
 * Starts the app the way the launcher would and records what its first screen shows. start() gets
 * the launch intent from the package manager and builds that activity through create, start,
 * resume and visible, so the decor view is laid out. It then prints the visible view tree with ids
 * and texts and draws the decor view into a PNG. The stub server from AppTest is already running,
 * so network calls made during startup get answers.
 */
package com.brivaria.client

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the stub servers, the Application, then the launcher activity, as Android starts the app.
 * Prints the screen's view tree with its texts and writes target/screen.png. Surefire leaves it out of `mvn test`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().visible().get()
        val root = activity.window.decorView
        println("${app.javaClass.simpleName} started ${type.simpleName} (servers: ${server.base})")
        print(root, "")
        // coerceAtLeast(1) keeps createBitmap from failing when the decor view has zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/screen.png")
    }

    private fun print(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        // An id of -1 or below prints an empty name, and so does an id with no resource entry.
        val id = if (v.id > 0) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        println("$indent${v.javaClass.simpleName} $id ${(v as? TextView)?.let { "\"${it.text}\" ${it.hint ?: ""}" } ?: ""}")
        if (v is ViewGroup) (0 until v.childCount).forEach { print(v.getChildAt(it), "$indent  ") }
    }
}
