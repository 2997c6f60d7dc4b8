/*
 * Runnable that refreshes the story viewers screen of the handler's activity through a static
 * update.
 */
package app.ui.callbacks

import com.tech.analytics.activity.StoryViewersActivity

/**
 * Updates story viewers UI
 */
class ViewersUpdateTask(
    private val parent: ReelViewersHandler
) : Runnable {
    override fun run() {
        StoryViewersActivity.updateViewers(parent.activity)
    }
}
