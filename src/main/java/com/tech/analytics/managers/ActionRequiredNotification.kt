package com.tech.analytics.managers

/**
 * Sticky EventBus event: ActionQueueManager holds an action that may require the user to act.
 */
class ActionRequiredNotification
