package com.tech.analytics.managers

/**
 * Sticky EventBus event posted when RefreshManager starts a refresh.
 */
class RefreshDidStartNotification
