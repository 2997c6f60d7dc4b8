package com.tech.analytics.util

import android.content.Context
import app.analytics.data.SessionPrefs

/**
 * Login state of the app.
 */
object AppUtils {
    /** True once an Instagram account has signed in (its pk is stored). */
    fun isLoggedIn(context: Context): Boolean = SessionPrefs.getUserPk() != null
}
