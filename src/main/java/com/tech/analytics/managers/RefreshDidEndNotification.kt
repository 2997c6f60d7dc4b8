package com.tech.analytics.managers

/**
 * Sticky EventBus event posted when RefreshManager has finished a refresh.
 */
class RefreshDidEndNotification
