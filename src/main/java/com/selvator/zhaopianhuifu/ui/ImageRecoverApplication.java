/*
 * Stores the running Application in a static field when it is created, and reads and writes the
 * scan settings in the default shared preferences through that field.
 */
package com.selvator.zhaopianhuifu.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ImageRecoverApplication extends Application {
    private static ImageRecoverApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    /**
     * Relies on application having been set by onCreate, so the settings methods must not run
     * before that.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(application);
    }

    /**
     * 最小文件大小，单位KB
     */
    public static long filterLen() {
        // Gives 30 when no value has been stored.
        return preferences().getLong("filterLen", 30);
    }

    public static void setFilterLen(long filterLen) {
        // apply changes the in-memory value at once and writes it to disk in the background.
        preferences().edit().putLong("filterLen", filterLen).apply();
    }

    public static boolean filterJpg() {
        // Both format filters default to scanning JPEG and skipping PNG.
        return preferences().getBoolean("filterJpg", true);
    }

    public static boolean filterPng() {
        return preferences().getBoolean("filterPng", false);
    }
}
