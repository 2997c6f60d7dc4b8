/*
 * Pairs a user profile that may be null with a super-followed flag.
 */
package app.ui.callbacks

import com.tech.analytics.models.UserProfile

data class SuperFollowUsers(var isSuperFollowed: Boolean, var userProfile: UserProfile?)
