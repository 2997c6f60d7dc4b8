package com.tech.analytics.managers

import com.tech.analytics.models.ProgressUpdate

/**
 * Sticky EventBus event: the refresh progress should move to progressUpdate.targetValue.
 */
class RefreshProgressUpdateNotification(val progressUpdate: ProgressUpdate)
