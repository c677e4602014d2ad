// Stands in for com.telteria.video.base.core.VideoContext of the Telteria video base SDK (not served): the process-wide token, app id, context and preset video format.
package com.telteria.video.base.core;

import android.content.Context;

public class VideoContext {
    private static final VideoContext instance = new VideoContext();

    private volatile String token;
    private volatile String appId;
    private volatile Context androidContext;
    private volatile int frameRate;
    private volatile int width;
    private volatile int height;

    public static VideoContext getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    public void setAndroidContext(Context androidContext) {
        this.androidContext = androidContext;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Set by LocalStream.create from its options. */
    public void setVideoFormat(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
