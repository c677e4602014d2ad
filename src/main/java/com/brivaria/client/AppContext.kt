/*
 * Runs once per process before any screen: it starts the utility library, full logging, Realm,
 * both Retrofit helpers and the push SDK, then keeps the push service.
 */
package com.brivaria.client

import android.app.Application
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.PushServiceFactory
import com.brivaria.client.retrofit.RetrofitHelper
import com.brivaria.client.retrofit.RetrofitHelper2
import com.blankj.utilcode.util.Utils
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import io.realm.Realm

/**
 * Sets up what every screen needs before the first one opens.
 */
class AppContext : Application() {
    lateinit var push: CloudPushService

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        XLog.init(LogLevel.ALL)
        Realm.init(this)
        RetrofitHelper.init(this)
        RetrofitHelper2.init(this)
        PushServiceFactory.init(this)
        // Read only after PushServiceFactory.init; push is lateinit, so any read of it before
        // onCreate throws.
        push = PushServiceFactory.getCloudPushService()
    }
}
