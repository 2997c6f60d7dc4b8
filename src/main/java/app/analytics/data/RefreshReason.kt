/*
 * Refresh reasons, each paired with a fixed integer code.
 */
package app.analytics.data

enum class RefreshReason(val code: Int) {
    periodic(0), sessionInitial(1), userInitiated(2), location(3), bgFetch(4), periodicWorkManagerRequest(5), foregroundService(6), checkpointReached(7)
}
