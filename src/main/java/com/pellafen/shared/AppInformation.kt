/*
 * Caches the app's package name and version data in process-wide fields, filling each on its first
 * call from the Context and PackageManager. A failed lookup is logged and leaves its field null,
 * so the call returns an empty string or 0 and tries again next time. On Android P and above, the
 * 32-bit version code and the major part are split from the long version code. Below P, the long
 * code is built from the int code and the major part is 0.
 */
package com.pellafen.shared

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

object AppInformation {

    // Cached package name.
    var packageName: String? = null

    // Cached version name.
    var versionName: String? = null

    // Cached version code.
    var versionCode: Int? = null

    // Cached version code major.
    var versionCodeMajor: Int? = null

    @Suppress("DEPRECATION")
    // Cached long version code.
    var longVersionCode: Long? = null

    /**
     * Only the first call reads the context; later calls return the cached name.
     */
    @JvmStatic
    fun getPackageName(context: Context): String {
        if (packageName == null) {
            packageName = context.packageName
        }
        return packageName ?: ""
    }

    @JvmStatic
    fun getVersionName(context: Context): String {
        if (versionName == null) {
            try {
                versionName =
                    context.packageManager.getPackageInfo(getPackageName(context), 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                Log.i("ANDROIDRATE", packageInfoException, e)
            }
        }
        return versionName ?: ""
    }

    @JvmStatic
    fun getVersionCode(context: Context): Int {
        if (versionCode == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                try {
                    versionCode = context.packageManager.getPackageInfo(getPackageName(context), 0)
                        .versionCode
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.i("ANDROIDRATE", packageInfoException, e)
                }
            } else {
                // Keeps the low 32 bits of the long code, so 0x0000000300000007 gives 7.
                versionCode = (getLongVersionCode(context) and 0xffffffffL).toInt()
            }
        }
        return versionCode ?: 0
    }

    @JvmStatic
    fun getVersionCodeMajor(context: Context): Int {
        if (versionCodeMajor == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                versionCodeMajor = 0
            } else {
                // Keeps the upper 32 bits, so the same 0x0000000300000007 gives 3.
                versionCodeMajor = (getLongVersionCode(context) ushr 32).toInt()
            }
        }
        return versionCodeMajor ?: 0
    }

    @JvmStatic
    fun getLongVersionCode(context: Context): Long {
        if (longVersionCode == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // The mask stops a negative int code from sign-extending into the upper half. This
                // branch and getVersionCode call each other only on opposite sides of the P check,
                // so they cannot loop.
                longVersionCode = getVersionCode(context).toLong() and 0xffffffffL
            } else {
                try {
                    longVersionCode =
                        context.packageManager.getPackageInfo(getPackageName(context), 0).longVersionCode
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.i("ANDROIDRATE", packageInfoException, e)
                }
            }
        }
        return longVersionCode ?: 0
    }

    const val packageInfoException = "Failed to get app package info."

}
