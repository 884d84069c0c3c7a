/*
 * Every method opens the same private preference file, "swipe_pref", so a value saved by any
 * writer is seen by any reader of the same type under the same key. The int writers saveInt,
 * writeInt, storeInt, putInt, setIntSetting and setIntValue behave identically and can be swapped
 * freely. readInt, readIntSetting, readIntValue and readIntDefaultZero likewise behave
 * identically. Missing keys fall back to "" for strings, 0 for ints and longs, 1 for
 * readIntDefaultOne, and true for booleans.
 */
package com.music.booster.max.volume.booster.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    public static String readString(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        // A missing key yields the empty-string default, which lets SongAdapter call equals on the
        // result directly.
        String val = pref.getString(key, "");
        return val;
    }

    public static void saveString(Context context, String key, String val) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, val);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this call already sees the new value.
        editor.apply();
    }

    public static void saveBoolean(Context context, String key, boolean val) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    public static void saveInt(Context context, String key, int val) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static void saveLong(Context context, String key, long val) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, val);
        editor.apply();
    }

    public static int readInt(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException when a key holds another type. A key written
        // with saveLong, such as the song duration keys, must be read with readLong, not here.
        int val = pref.getInt(key, 0);
        return val;
    }

    public static void writeInt(Context context, String key, int val) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static long readLong(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        // Reads the song duration and resume position keys that SongAdapter stores with saveLong.
        // A missing key gives 0.
        long val = pref.getLong(key, 0);
        return val;
    }


    public static void storeInt(Context context, String key, int val) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static void putInt(Context context, String key, int val) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static boolean readBoolean(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        // The default is true, so a flag that was never saved reads as enabled.
        boolean val = pref.getBoolean(key, true);
        return val;
    }

    public static int readIntSetting(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        int val = pref.getInt(key, 0);
        return val;
    }


    public static void setIntSetting(Context context, String key, int val) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static int readIntValue(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        int val = pref.getInt(key, 0);
        return val;
    }


    public static void setIntValue(Context context, String key, int val) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static int readIntDefaultOne(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        // Differs from the other int readers only in its default: a missing key returns 1, not 0.
        int val = pref.getInt(key, 1);
        return val;
    }

    public static int readIntDefaultZero(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        int val = pref.getInt(key, 0);
        return val;
    }
}
