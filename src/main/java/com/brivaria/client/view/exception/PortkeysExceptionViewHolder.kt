/*
 * Changes two parts of the base holder: the empty layout and the refresh button binding.
 */
package com.brivaria.client.view.exception

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import com.brivaria.client.R

/**
 * The keys tab's views: its empty view says there is no community yet and its button is for
 * applying to check in; only the retry view's button reloads.
 */
class PortkeysExceptionViewHolder(context: Context) : ExceptionBaseViewHolder(context) {

    override fun setOnClickRefresh(listener: View.OnClickListener): ExceptionHolder {
        val button = mRetryView.findViewById<Button>(R.id.btnExRefresh)
        // The safe call leaves the listener unset if the retry layout has no such button.
        button?.setOnClickListener(listener)
        return this
    }

    override fun setEmpty(context: Context): View {
        // Inflated with a null parent, so the root's layout parameters are dropped.
        return LayoutInflater.from(context).inflate(R.layout.portkeys_empty, null)
    }

}
