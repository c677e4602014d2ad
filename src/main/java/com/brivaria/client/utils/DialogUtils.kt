/*
 * Builds and shows the app's standard dialogs: a spinner progress dialog, alert dialogs for
 * prompts, warnings and system-level notices, and two text-entry dialogs. Button clicks are
 * forwarded to the caller's listener, except in the prompt, whose button just dismisses.
 * editTextDialog alone returns its dialog unshown, so the caller must call show(). Both entry
 * dialogs raise the soft keyboard through showKeyboard once shown, and setDialogOnBackKey puts a
 * BackKeyListener on any dialog.
 */
package com.brivaria.client.utils

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.brivaria.client.R
import com.blankj.utilcode.util.SizeUtils

object DialogUtils {

    /**
     * Callbacks for showWarningDialog; id carries the which value of the clicked button.
     */
    interface OnClickListener {
        fun onPositiveClick(dialog: DialogInterface, id: Int)
        fun onNegativeClick(dialog: DialogInterface, id: Int)
    }

    /**
     * Callbacks for editTextDialog; both receive the EditText so the caller can read what was
     * typed.
     */
    interface OnEditTextClickListener {
        fun onPositiveClick(dialog: DialogInterface, editText: EditText)
        fun onNegativeClick(dialog: DialogInterface, editText: EditText)
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    fun showProgressDialog(activity: Activity, message: Int): ProgressDialog {
        return showProgressDialog(activity, activity.getString(message))
    }

    fun showProgressDialog(activity: Activity, message: String): ProgressDialog {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage(message)
        // Not cancelable, so the back key and outside touches leave it up; the caller must dismiss
        // the returned dialog.
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        // On the UI thread this shows at once, otherwise it is posted, so the returned dialog may
        // not be showing yet; nothing is shown if the activity is finishing.
        activity.runOnUiThread(Runnable { if (!activity.isFinishing) progressDialog.show() })
        return progressDialog
    }

    /**
     * 点击系统返回按钮监听
     *
     * @param dialog dialog
     * @param onKeyListener 监听
     */
    fun setDialogOnBackKey(dialog: Dialog, onKeyListener: DialogInterface.OnKeyListener?) {
        // With a null listener, back simply dismisses the dialog; other keys always pass through.
        dialog.setOnKeyListener(BackKeyListener(onKeyListener))
    }

    /**
     * 显示系统弹窗提醒
     *
     * @param context 上下文
     * @param title 标题(可空)
     * @param message 内容
     * @param onClickListener 点击监听
     */
    fun showSystemDialog(context: Context, title: String?, message: String, onClickListener: DialogInterface.OnClickListener): AlertDialog {
        // Uses the application context, so the dialog is not tied to any activity; its window type
        // is changed below before show().
        val alertDialogBuilder = AlertDialog.Builder(context.applicationContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("确定", DialogInterface.OnClickListener { dialog, which -> onClickListener.onClick(dialog, which) })
        // Title is set only when non-null and non-empty; otherwise the dialog has no title.
        if (title?.isNotEmpty() == true) {
            alertDialogBuilder.setTitle(title)
        }
        val alertDialog = alertDialogBuilder.create()
        val window = alertDialog.window
        // The window type must be set before show(); this system-alert type needs the overlay
        // permission.
        window!!.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
        alertDialog.show()
        return alertDialog
    }

    /**
     * 显示提醒对话框
     *
     * @param context 上下文
     * @param title 标题(可空)
     * @param message 内容
     */
    fun showPromptDialog(context: Activity, title: String?, message: String): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("确定", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        if (title?.isNotEmpty() == true) {
            alertDialogBuilder.setTitle(title)
        }
        val dialog = alertDialogBuilder.create()
        dialog.show()

        return dialog
    }

    /**
     * 显示警告对话框
     *
     * @param activity 当前Activity
     * @param title 标题(可空)
     * @param message 内容
     * @param onClickListener 点击监听
     */
    fun showWarningDialog(activity: Activity, title: String?, message: String, onClickListener: OnClickListener): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", DialogInterface.OnClickListener { dialog, which -> onClickListener.onPositiveClick(dialog, which) })
                .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which -> onClickListener.onNegativeClick(dialog, which) })
        if (title?.isNotEmpty() == true) {
            alertDialogBuilder.setTitle(title)
        }
        val dialog = alertDialogBuilder.create()
        // The dialog is still returned when the activity is finishing or destroyed, but it is not
        // shown.
        if (!activity.isFinishing && !activity.isDestroyed) {
            dialog.show()
        }

        return dialog
    }

    /**
     * 显示数字编辑对话框
     *
     * @param activity 当前Activity
     * @param textView 目标控件
     * @param title 标题内容
     */
    fun numberEditorDialog(activity: Activity, textView: TextView, title: String) {
        val editText = EditText(activity)
        // Caps input at 8 characters, with any decimal point counted, e.g. 1234.567.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(8))
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        editText.gravity = Gravity.CENTER
        // Starts from the target view's current text, so the user edits it in place.
        editText.setText(textView.text.toString())

        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setTitle(title)
        builder.setView(editText)
        // Copies the text back as typed, with no parsing or range check; an empty field clears the
        // target.
        builder.setPositiveButton("确定", DialogInterface.OnClickListener { _, _ -> textView.text = editText.text.toString() })
        // A null listener still closes the dialog and leaves the target unchanged.
        builder.setNegativeButton("取消", null) // 取消
        val dialog = builder.create()
        // Keeps the keyboard visible whenever the field gains focus.
        editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        dialog.setOnShowListener(DialogInterface.OnShowListener { showKeyboard(editText) })
        dialog.show()
    }

    fun editTextDialog(activity: Activity, listener: OnEditTextClickListener, hint: String = ""): AlertDialog {
        val editText = EditText(activity)
        editText.hint = hint

        // The FrameLayout wrapper lets margins apply; addView gives the field FrameLayout params,
        // so the cast below holds.
        val layout = FrameLayout(activity)
        layout.addView(editText)
        val params = editText.layoutParams as FrameLayout.LayoutParams
        // 16dp left and right and 4dp top and bottom, converted to pixels for the screen density.
        params.setMargins(SizeUtils.dp2px(16f), SizeUtils.dp2px(4f), SizeUtils.dp2px(16f), SizeUtils.dp2px(4f))
        editText.layoutParams = params

        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setView(layout)
        builder.setPositiveButton("确定", DialogInterface.OnClickListener { dialog, _ -> listener.onPositiveClick(dialog, editText) })
        builder.setNegativeButton("取消", DialogInterface.OnClickListener { dialog, _ -> listener.onNegativeClick(dialog, editText) }) // 取消
        val dialog = builder.create()
        editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        dialog.setOnShowListener(DialogInterface.OnShowListener { showKeyboard(editText) })
        // Returned without show(); once the caller shows it, the show listener raises the
        // keyboard.
        return dialog
    }

    /**
     * Null input is ignored. Focus is forced first because showSoftInput acts on the focused view.
     */
    fun showKeyboard(editText: EditText?) {
        editText?.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()

            // 显示软键盘
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, 0)
        }
    }

}
