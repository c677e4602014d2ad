/*
 * Base for the app's screens: onCreate opens the default Realm and registers a local receiver that
 * finishes the activity when the "重新登录" action is broadcast, and onDestroy closes the Realm and
 * unregisters the receiver. The toolbar helpers install R.id.mToolbar as the support action bar,
 * with or without an up arrow. statusBarColor switches to a white, light status bar.
 */
package com.brivaria.client.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.brivaria.client.R
import io.realm.Realm

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {
    lateinit var mActionBar: ActionBar
    lateinit var mRealm: Realm
    lateinit var receiver: BroadcastReceiver
    /**
     * Subclasses must call super.onCreate, since onDestroy reads the lateinit mRealm and receiver
     * and would throw if they were never set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRealm = Realm.getDefaultInstance()
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, IntentFilter("重新登录"))
    }

    override fun onDestroy() {
        super.onDestroy()
        mRealm.close()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
    }


    @SuppressLint("RestrictedApi")
    protected fun initToolbar() {
        // The layout must contain R.id.mToolbar; the !! throws NullPointerException here when it
        // does not.
        findViewById<Toolbar>(R.id.mToolbar)!!.setTitle("")
        if (findViewById<Toolbar>(R.id.mToolbar) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.mToolbar))
            mActionBar = supportActionBar!!
            if (mActionBar != null) {
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
                mActionBar.setDefaultDisplayHomeAsUpEnabled(true)
            }
        }
    }

    @SuppressLint("RestrictedApi")
    protected fun initToolbar(title: String) {
        findViewById<Toolbar>(R.id.mToolbar)!!.setTitle(title)
        if (findViewById<Toolbar>(R.id.mToolbar) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.mToolbar))
            mActionBar = supportActionBar!!
            if (mActionBar != null) {
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
                mActionBar.setDefaultDisplayHomeAsUpEnabled(true)
                // Unlike the untitled overload, this one also wires the navigation click straight
                // to finish().
                findViewById<Toolbar>(R.id.mToolbar)!!.setNavigationOnClickListener { finish() }
            }
        }
    }

    /**
     * Sets only the title and the action bar, without setting display options or a navigation
     * listener.
     */
    protected fun initToolbarNoBack(title: String) {
        findViewById<Toolbar>(R.id.mToolbar)!!.setTitle(title)
        if (findViewById<Toolbar>(R.id.mToolbar) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.mToolbar))
            mActionBar = supportActionBar!!
        }
    }

    protected fun statusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.white)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            // This assignment replaces any earlier flags: LIGHT_STATUS_BAR draws dark icons on the
            // white bar, and LAYOUT_FULLSCREEN lets content be laid out under the status bar.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

}
