package app.analytics.data

/**
 * EventBus event posted when the login screen has finished (LoginFinishTask).
 */
class LoginEvent
