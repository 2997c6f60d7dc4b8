package app.profile.ui

import com.tech.analytics.models.DeletedContentItem
import com.tech.analytics.models.DeletedContentSource
import com.tech.analytics.models.GenericUserList
import com.tech.analytics.models.GenericUserListItem
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.MediaViewSource
import com.tech.analytics.models.ReelMediaItem
import com.tech.analytics.models.ReelMediaRecentViewAnalysisList
import com.tech.analytics.models.ReelTray

/**
 * One row of an analysis list: the identifier it opens, its icon and title, and the loaded data
 * (a model, or a viewer list) when there is one. The item lists below are read from that data;
 * each is null when the data is of another kind or missing.
 */
class ProfileListItem(
    val identifier: InstagramResourceIdentifier,
    val iconRes: Int,
    val title: String,
    val data: Any? = null
) {
    /** Users of a user list (followers, blockers, likers...). */
    val userItems: List<GenericUserListItem>?
        get() = (data as? GenericUserList)?.users

    /** Viewers of the recent stories. */
    val mediaItems: List<GenericUserListItem>?
        get() = (data as? MediaViewSource)?.users
            ?: (data as? ReelMediaRecentViewAnalysisList)?.storyViewers()?.items()

    /** Active story items. */
    val storyItems: List<ReelMediaItem>?
        get() = (data as? ReelTray)?.items

    /** Deleted likes and tags (everything deleted that is not a comment). */
    val postItems: List<DeletedContentItem>?
        get() = (data as? DeletedContentSource)?.items?.filter { it.type != "comment" }

    /** Deleted comments. */
    val commentItems: List<DeletedContentItem>?
        get() = (data as? DeletedContentSource)?.items?.filter { it.type == "comment" }

    /** A viewer list handed in directly, as the story tab's rows do. */
    val viewerList: List<GenericUserListItem>?
        get() = (data as? List<*>)?.filterIsInstance<GenericUserListItem>()

    /** The entries that can be marked new since the list was last seen. */
    val highlightItems: List<GenericUserListItem>?
        get() = userItems ?: mediaItems ?: viewerList

    /** How many entries the row stands for, or null when nothing is loaded for it. */
    val count: Int?
        get() = (userItems ?: mediaItems ?: storyItems ?: (data as? DeletedContentSource)?.items ?: viewerList)?.size
}
