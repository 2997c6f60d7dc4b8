package app.analytics.data

/**
 * Key of an identifier request's callback in DataManager.identifierCallbacks.
 */
class IdentifiersHolder(val callbackKey: String)
