/*
 * Thin static wrappers over the default SharedPreferences, with one getter and setter pair for
 * each value type. Setters use commit, which writes to disk before returning, so a stored value is
 * in place when the next step runs, at the cost of blocking the calling thread. Each key must keep
 * one type: the platform getters throw ClassCastException when a key holds a value of a different
 * type.
 */
package com.mirazo.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences. Unset values read as "", false or 0.
 */
public class PreferenceHelper
{
    /**
     * Each call looks up the default preferences file for the app that owns the context.
     */
    private static SharedPreferences getPreferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPreference(Context context, String key)
    {
        return getStringPreference(context, key, "");
    }

    public static String getStringPreference(Context context, String key, String defaultValue)
    {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setStringPreference(Context context, String key, String value)
    {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBooleanPreference(Context context, String key)
    {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void setBooleanPreference(Context context, String key, boolean value)
    {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static long getLongPreference(Context context, String key)
    {
        return getPreferences(context).getLong(key, 0);
    }

    public static void setLongPreference(Context context, String key, long value)
    {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static int getIntPreference(Context context, String key)
    {
        return getPreferences(context).getInt(key, 0);
    }

    public static void setIntPreference(Context context, String key, int value)
    {
        getPreferences(context).edit().putInt(key, value).commit();
    }
}
