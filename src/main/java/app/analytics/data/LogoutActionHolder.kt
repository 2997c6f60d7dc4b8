package app.analytics.data

/**
 * Key of a LogoutActionJob's callback in DataManager.logoutCallbacks.
 */
class LogoutActionHolder(val callbackKey: String)
