/*
 * The holder setter adds the holder's three state views as extra children of this FrameLayout, and
 * each show call walks every child and sets its visibility, so switching states never adds or
 * removes views. Only setting a new holder changes the children.
 */
package com.brivaria.client.view.exception

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Wraps a screen's content (its children from the layout) and shows, one at a time, the content
 * or one of the holder's views: loading, retry or empty.
 */
class ExceptionView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var mHolder: ExceptionHolder? = null

    /**
     * Setting a holder replaces the previous holder's views with its own, added hidden, so the
     * content stays shown until a show call. The show calls need a holder set first.
     */
    var holder: ExceptionHolder
        get() = mHolder!!
        set(value) {
            // The previous holder's views are removed first, so only one set of state views is
            // ever among the children.
            mHolder?.let {
                removeView(it.mEmptyView)
                removeView(it.mRetryView)
                removeView(it.mLoadingView)
            }
            mHolder = value
            for (view in arrayOf(value.mEmptyView, value.mRetryView, value.mLoadingView)) {
                view.visibility = View.GONE
                addView(view)
            }
        }

    /**
     * Returns the holder, so its click listeners can be set in the same chain.
     */
    fun setHolder(holder: ExceptionHolder): ExceptionHolder {
        this.holder = holder
        return holder
    }

    fun showLoadingView() {
        show(holder.mLoadingView)
    }

    fun showRetryView() {
        show(holder.mRetryView)
    }

    fun showEmptyView() {
        show(holder.mEmptyView)
    }

    fun showContentView() {
        show(null)
    }

    /**
     * Shows only the given holder view; null shows every child that is not a holder view.
     */
    private fun show(view: View?) {
        val holderViews = arrayOf(holder.mEmptyView, holder.mRetryView, holder.mLoadingView)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // For content, the in check keeps every layout child, e.g. a header and a list both
            // become visible while all three state views hide; otherwise identity picks the one
            // view.
            val shown = if (view == null) child !in holderViews else child === view
            child.visibility = if (shown) View.VISIBLE else View.GONE
        }
    }
}
