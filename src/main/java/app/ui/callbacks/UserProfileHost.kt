package app.ui.callbacks

import com.tech.analytics.activity.UserProfileActivity

/**
 * Hands the profile screen to UserProfileRefreshTask, which fills its views from the data the
 * activity has loaded.
 */
class UserProfileHost(val activity: UserProfileActivity)
