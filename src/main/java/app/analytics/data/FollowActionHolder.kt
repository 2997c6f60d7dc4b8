package app.analytics.data

/**
 * Arguments of a FollowActionJob: whom to follow and the key of its callback in
 * DataManager.followCallbacks.
 */
class FollowActionHolder(val userId: Long, val callbackKey: String)
