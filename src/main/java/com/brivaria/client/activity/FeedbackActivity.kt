/*
 * Shows a feedback form. The submit button requires a non-empty contact field, then shows a
 * progress dialog and finishes the activity.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import com.brivaria.client.R
import com.brivaria.client.utils.DialogUtils
import com.blankj.utilcode.util.ToastUtils

class FeedbackActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, FeedbackActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initToolbar("帮助与反馈")
        initView()
    }

    private fun initView() {
        val btnSubmit = findViewById<Button>(R.id.btnSubmit)
        btnSubmit.setOnClickListener {
            // Only emptiness is checked, so a field holding just spaces passes.
            if (findViewById<EditText>(R.id.etContactInformation).text.toString().isEmpty()) {
                ToastUtils.showShort("请输入你的联系方式")
                // Returning at the lambda label ends only this click; the screen stays open for
                // another try.
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.etContactInformation).text.toString().isEmpty()) {
                ToastUtils.showShort("请告诉我们要如何改进")
                return@setOnClickListener
            }
            // The returned dialog is not kept, and finish() runs right after it is shown.
            DialogUtils.showProgressDialog(this, "请稍候")
            finish()
        }
    }
}
