/*
 * Writes SDK messages under one tag through android.util.Log. Info and error lines always go out;
 * debug lines go out only after setup has found a debuggable app.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * The SDK's log. Debug lines are written only for a debuggable host app (see [setup]).
 */
object DraraTixLog {
    private const val TAG = "DraraTix"

    @Volatile
    private var debugEnabled = false

    @JvmStatic
    fun setup(context: Context) {
        // Reads as (flags and FLAG_DEBUGGABLE) != 0, since the infix and binds tighter than !=.
        // Until setup runs, d() writes nothing.
        debugEnabled = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    @JvmStatic
    fun d(message: String) {
        if (debugEnabled) {
            Log.d(TAG, message)
        }
    }

    @JvmStatic
    fun i(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun e(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
