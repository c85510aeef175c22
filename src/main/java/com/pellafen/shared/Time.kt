package com.pellafen.shared

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented

/**
 * All values are durations in milliseconds.
 */
open class Time {
    /**
     * SOURCE retention means the annotation is dropped at compile time.
     */
    @Retention(AnnotationRetention.SOURCE)
    @MustBeDocumented
    annotation class TimeUnits

    companion object {
        /**
         * These are Long because YEAR = 31,536,000,000 ms, which exceeds Int.MAX_VALUE
         * (2,147,483,647).
         */
        const val MILLISECOND: Long = 1
        const val SECOND = MILLISECOND * 1000
        const val MINUTE = SECOND * 60
        const val HOUR = MINUTE * 60
        const val DAY = HOUR * 24
        const val WEEK = DAY * 7
        const val MONTH = DAY * 30 // Not the actual number of days in a month.
        const val YEAR = DAY * 365 // Not the actual number of days in a year.
    }
}
