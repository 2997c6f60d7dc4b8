/*
 * Single-method functional interface, so a lambda can implement it; it receives UserSettings,
 * which may be null.
 */
package app.analytics.data

import app.models.UserSettings

fun interface ResultCallback {
    fun onResult(userSettings: UserSettings?)
}
