/*
 * Supplies device fields; only the id is stored, the rest come straight from Build on each call.
 */
package com.telteria.video.call.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.telteria.video.base.core.VideoContext;

import java.util.UUID;

/**
 * Device fields of the "device" report.
 */
public class DeviceInfoManager {

    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same for
     * this installation.
     */
    public static synchronized String getUniqueId() {
        // synchronized makes read, create and save one step, so two first calls cannot produce two
        // different ids.
        SharedPreferences preferences = VideoContext.getInstance().getAndroidContext()
                .getSharedPreferences("telteria_device", Context.MODE_PRIVATE);
        String id = preferences.getString("did", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the preferences in memory already hold
            // the id for the next call.
            preferences.edit().putString("did", id).apply();
        }
        return id;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOS() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }
}
