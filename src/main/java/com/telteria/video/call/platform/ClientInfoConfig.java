/*
 * Fixed client description fields, set once when the class loads from the SDK version constant and
 * the device's Build values.
 */
package com.telteria.video.call.platform;

import android.os.Build;

import com.telteria.video.call.Version;

/**
 * Client description sent in the connect message.
 */
public class ClientInfoConfig {
    public static final String SDK = "android";
    public static final String SDKVERSION = Version.CODE;
    public static final String OS = "Android";
    public static final String OSVERSION = Build.VERSION.RELEASE;
    public static final String BRAND = Build.BRAND;
    public static final String MODEL = Build.MODEL;
}
