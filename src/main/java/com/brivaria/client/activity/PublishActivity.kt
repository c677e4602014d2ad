/*
 * Shows the publish screen layout and offers a start helper that launches it from any Context. It
 * holds no state and has no logic beyond inflating the layout.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.brivaria.client.R

class PublishActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish)
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, PublishActivity::class.java))
        }
    }
}
