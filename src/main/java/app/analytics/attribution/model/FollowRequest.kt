package app.analytics.attribution.model

/** Body of the userFollow action (serialised with Gson): the user to follow. */
class FollowRequest(val userId: Long)

/** The answer of the userFollow action (parsed with Gson): {"userId": 123, "isFollowing": true} */
class FollowResponse(val userId: Long? = null, val isFollowing: Boolean = false)
