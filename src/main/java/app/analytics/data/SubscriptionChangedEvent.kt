package app.analytics.data

/**
 * Sticky EventBus event posted when a subscription was bought or restored; MainActivity then
 * unlocks its tabs and removes the event.
 */
class SubscriptionChangedEvent
