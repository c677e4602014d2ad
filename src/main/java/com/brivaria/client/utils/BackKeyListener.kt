/*
 * Routes a dialog's back key to an optional delegate, or dismisses the dialog when there is no
 * delegate.
 */
package com.brivaria.client.utils

import android.content.DialogInterface
import android.view.KeyEvent

internal class BackKeyListener constructor(private val onKeyListener: DialogInterface.OnKeyListener?) : DialogInterface.OnKeyListener {

    override fun onKey(di: DialogInterface, i: Int, event: KeyEvent?): Boolean {
        if (onKeyListener != null && i == KeyEvent.KEYCODE_BACK) {
            return onKeyListener.onKey(di, i, event)
        } else if (onKeyListener == null && i == KeyEvent.KEYCODE_BACK) {
            di.dismiss()
            return false
        }
        return false
    }

}
