/*
 * Holds refresh data and exposes a read-only refresh reason.
 */
package app.analytics.data

import app.models.RefreshData

class RefreshRequest {
    var data: RefreshData? = null
        set(data) {
            field = data
        }
    private var reason: RefreshReason? = null

    fun getReason(): RefreshReason? {
        return reason
    }

}
