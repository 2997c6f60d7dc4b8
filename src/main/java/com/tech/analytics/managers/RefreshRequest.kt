/*
 * A new request reloads the selfProfile scope with reason userInitiated until its fields are set.
 */
package com.tech.analytics.managers

import app.analytics.data.RefreshReason
import com.tech.analytics.models.RefreshScope

/**
 * What RefreshManager.refresh reloads (scope) and why (type).
 */
class RefreshRequest {
    var type: RefreshReason = RefreshReason.userInitiated
    var scope: RefreshScope = RefreshScope.selfProfile
}
