package app.ui.callbacks

import com.tech.analytics.activity.UserSelfProfileActivity

/**
 * Hands the self-profile screen to PostScrollRunnable, which replays the loaded posts of the
 * current tab into the screen's post list.
 */
class PostListScrollWrapper(val activity: UserSelfProfileActivity)
