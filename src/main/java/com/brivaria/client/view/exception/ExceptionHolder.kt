/*
 * Holds three state views (empty, retry and loading), which subclass factory methods build once at
 * construction; subclasses also supply the click wiring.
 */
package com.brivaria.client.view.exception

import android.content.Context
import android.view.View

/**
 * 异常视图处理类
 */
abstract class ExceptionHolder(context: Context) : Any() {
    lateinit var mEmptyView: View //空数据视图
    lateinit var mRetryView: View //重试视图
    lateinit var mLoadingView: View //加载中视图

    /**
     * Runs during superclass construction, before subclass properties are set, so the factories
     * must build views only from the passed context.
     */
    init {
        init(context)
    }

    private fun init(context: Context) {
        mEmptyView = setEmpty(context)
        mRetryView = setRetry(context)
        mLoadingView = setLoading(context)
    }

    abstract fun setEmpty(context: Context): View

    abstract fun setRetry(context: Context): View

    abstract fun setLoading(context: Context): View
    /**
     * 空数据视图的点击事件
     *
     * @param listener 事件
     */
    abstract fun setOnClickEmpty(listener: View.OnClickListener): ExceptionHolder
    /**
     * 重试视图的点击事件
     *
     * @param listener 事件
     */
    abstract fun setOnClickRefresh(listener: View.OnClickListener): ExceptionHolder
}
