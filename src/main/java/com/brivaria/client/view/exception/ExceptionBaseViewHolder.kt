/*
 * Supplies default empty, retry and loading screens inflated from layouts, and wires their refresh
 * buttons to caller listeners. Each setter returns this for chaining.
 */
package com.brivaria.client.view.exception

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import com.brivaria.client.R

/**
 * 默认展示UI
 */
open class ExceptionBaseViewHolder(private val mContext: Context) : ExceptionHolder(mContext) {

    override fun setOnClickEmpty(listener: View.OnClickListener): ExceptionHolder {
        val button = mEmptyView.findViewById<Button>(R.id.btnExRefresh)
        button?.setOnClickListener(listener)
        return this
    }

    /**
     * Also wires the empty view's button, so one listener serves both the retry and the empty
     * state.
     */
    override fun setOnClickRefresh(listener: View.OnClickListener): ExceptionHolder {
        val button = mRetryView.findViewById<Button>(R.id.btnExRefresh)
        button?.setOnClickListener(listener)
        setOnClickEmpty(listener)
        return this
    }

    override fun setEmpty(context: Context): View {
        // Inflated with a null root, so the layout root's own layout attributes are ignored.
        return LayoutInflater.from(context).inflate(R.layout.base_empty, null)
    }

    override fun setRetry(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.base_retry, null)
    }

    override fun setLoading(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.base_loading, null)
    }

}
