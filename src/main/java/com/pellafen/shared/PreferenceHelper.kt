package com.pellafen.shared

import android.content.Context
import android.content.SharedPreferences

/**
 * What AppRate.monitor() records about launches, in a SharedPreferences file of its own.
 */
object PreferenceHelper {
    const val PREFERENCES_NAME = "app_rate"
    const val INSTALL_DATE_KEY = "install_date"
    const val LAUNCH_TIMES_KEY = "launch_times"
    const val REMIND_INTERVAL_KEY = "remind_interval"

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The time of the first monitored launch in milliseconds, or 0 before it.
     */
    @JvmStatic
    fun getInstallDate(context: Context): Long = getPreferences(context).getLong(INSTALL_DATE_KEY, 0)

    @JvmStatic
    fun getLaunchTimes(context: Context): Int = getPreferences(context).getInt(LAUNCH_TIMES_KEY, 0)

    /**
     * When the user last asked to be reminded later, or 0 if never.
     */
    @JvmStatic
    fun getRemindInterval(context: Context): Long = getPreferences(context).getLong(REMIND_INTERVAL_KEY, 0)
}
