/*
 * A base support-library fragment that subclasses extend to get a Realm instance, a non-cancelable
 * progress dialog, toolbar helpers and a press-elevation effect. A subclass must call initRootView
 * before onCreateView runs, because onCreateView only returns mRootView and the toolbar helpers
 * read it too. The Realm opened in onCreate and any Retrofit calls placed in mCallList stay alive
 * until onDestroy.
 */
package com.brivaria.client.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.lorrorix.rst.android.R

import io.realm.Realm

import retrofit2.Call

/**
 * Fragment的基类,声明一些通用的变量 初始化toolbar的方法 按下动画,
 */
open class BaseFragment : Fragment(), View.OnTouchListener, View.OnClickListener {
    protected var mHandler: Handler = Handler()
    protected lateinit var mProgressDialog: ProgressDialog//进度条
    protected lateinit var mRealm: Realm//数据库实例
    protected var mActionBar: ActionBar? = null//动作栏
    protected var mToolbar: Toolbar? = null//标题栏
    protected lateinit var mRootView: View//根视图
    protected var mActivity: Activity? = null
    /**
     * onDestroy cancels and clears every call in this list; this class never adds to it.
     */
    protected var mCallList: MutableList<Call<out Any>> = mutableListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mRealm = Realm.getDefaultInstance()
        mActivity = activity
        mProgressDialog = ProgressDialog(mActivity)
        // Not cancelable, so back presses leave it showing until dismissProgressDialog is called.
        mProgressDialog.setCancelable(false)
        mProgressDialog.setMessage("请稍候...")

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mRootView is lateinit, so reading it before initRootView throws
        // UninitializedPropertyAccessException.
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending calls are cancelled before the Realm closes.
        mCallList.forEach { it.cancel() }
        mCallList.clear()
        mRealm.close()//关闭realm
    }

    /**
     * 设置按下的动画效果
     */
    protected fun setPressAnim(vararg views: View) {
        views.forEach { it.setOnTouchListener(this) }
    }

    protected fun setClickListener(vararg views: View) {
        views.forEach { it.setOnClickListener(this) }
    }

    /**
     * ontouch事件,按下的动画
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN
            -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Raises the view by 5dp converted to pixels; at density 2.0 that is 10px.
                // translationZ exists only from API 21, hence the version check.
                view.translationZ = 5f * resources.displayMetrics.density
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_OUTSIDE,
            MotionEvent.ACTION_CANCEL
            -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.translationZ = 0f
            }
        }
        // Returning false leaves the event unconsumed, so click listeners set through
        // setClickListener still fire.
        return false
    }

    /**
     * 设置根视图
     */
    protected fun initRootView(resId: Int) {
        // Inflated with no parent, so the view is not attached to any container.
        mRootView = View.inflate(mActivity, resId, null)
    }

    /**
     * 初始化toolbar
     */
    protected fun initToolbar() {
        // The layout must contain a Toolbar with id mToolbar for this cast to succeed.
        mToolbar = mRootView.findViewById(R.id.mToolbar) as Toolbar
    }

    @SuppressLint("RestrictedApi")
    protected fun initToolbarWithBack(title: String) {
        mToolbar = mRootView.findViewById(R.id.mToolbar) as Toolbar
        mToolbar?.title = title
        if (mToolbar != null) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            mActionBar = (activity as AppCompatActivity).supportActionBar
            if (mActionBar != null) {
                // Shows both the up arrow and the title.
                mActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
                mActionBar?.setDefaultDisplayHomeAsUpEnabled(true)
            }
        }
    }

    protected fun initToolbar(title: String) {
        mToolbar = mRootView.findViewById(R.id.mToolbar) as Toolbar
        mToolbar?.title = title
    }

    protected fun showProgressDialog() {
        mProgressDialog.show()
    }

    protected fun dismissProgressDialog() {
        mProgressDialog.dismiss()
    }

    /**
     * Does nothing here; subclasses override it to handle views registered with setClickListener.
     */
    override fun onClick(v: View) {
    }
}
