package com.pellafen.shared

import android.content.Context

/**
 * Decides when to ask for a rating: once the app has been installed for installDays, launched
 * launchTimes times, and remindInterval days have passed since the last reminder.
 */
class AppRate private constructor(private val context: Context) {

    private var installDays = 10
    private var launchTimes = 10
    private var remindInterval = 1

    fun setInstallDays(days: Int): AppRate {
        installDays = days
        return this
    }

    fun setLaunchTimes(times: Int): AppRate {
        launchTimes = times
        return this
    }

    fun setRemindInterval(days: Int): AppRate {
        remindInterval = days
        return this
    }

    /**
     * Call once per launch: records the install date on the first one and counts every one.
     */
    fun monitor() {
        val preferences = PreferenceHelper.getPreferences(context)
        val editor = preferences.edit()
        if (!preferences.contains(PreferenceHelper.INSTALL_DATE_KEY)) {
            editor.putLong(PreferenceHelper.INSTALL_DATE_KEY, System.currentTimeMillis())
        }
        editor.putInt(PreferenceHelper.LAUNCH_TIMES_KEY, PreferenceHelper.getLaunchTimes(context) + 1)
        editor.apply()
    }

    fun shouldShowRateDialog(): Boolean =
        PreferenceHelper.getLaunchTimes(context) >= launchTimes &&
            isOverDate(PreferenceHelper.getInstallDate(context), installDays) &&
            isOverDate(PreferenceHelper.getRemindInterval(context), remindInterval)

    private fun isOverDate(targetDate: Long, thresholdDays: Int): Boolean =
        System.currentTimeMillis() - targetDate >= thresholdDays * Time.DAY

    companion object {
        @JvmStatic
        fun with(context: Context): AppRate = AppRate(context.applicationContext)
    }
}
