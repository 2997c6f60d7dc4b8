/*
 * Holds refresh data together with the reason for the refresh.
 */
package app.analytics.data

import app.models.RefreshData

class ReasonedRequest {
    var data: RefreshData? = null
    var reason: RefreshReason? = null
}
