package com.tech.analytics.managers

/**
 * EventBus event carrying the current refresh progress in percent (0..100).
 */
class ProgressChangedNotification(val progress: Float)
