package app.ui.callbacks

import com.tech.analytics.activity.StoryViewersAnalysisActivity

/**
 * Carries the story viewers analysis screen into the runnables it posts to its UI thread.
 */
class StoryViewersActivityHolder(val activity: StoryViewersAnalysisActivity)
