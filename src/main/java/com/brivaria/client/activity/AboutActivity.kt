/*
 * Shows an about screen: start launches it, and onCreate inflates the layout, titles the toolbar,
 * then puts the app's version name into the version text view.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.brivaria.client.R
import com.blankj.utilcode.util.AppUtils

class AboutActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AboutActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initToolbar("关于")
        val tvVersionName = findViewById<TextView>(R.id.tvVersionName)
        tvVersionName.text = AppUtils.getAppVersionName()
    }
}
