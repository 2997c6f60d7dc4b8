/*
 * Binds a header, viewer rows and the ad view through UserListAdapter's shared row helpers. Each
 * viewer's text pairs the viewer's own view count with the number of recent stories, which is read
 * from the first header in the list.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tech.analytics.R
import com.tech.analytics.models.GenericUserListItem

/**
 * Recent story viewers from the legacy source: a LegacyUserStoryViewersHeader row with the number
 * of recent stories, then each viewer with how many of them the viewer watched.
 */
class LegacyUserStoryViewersListAdapter(val items: MutableList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The header row shows viewerCount; mediaCount is not shown in the header and only feeds the
     * viewer rows' text.
     */
    class LegacyUserStoryViewersHeader(val title: String, val mediaCount: Int, val viewerCount: Int)

    var adView: View? = null

    /** The number of recent stories, taken from the header. */
    private val mediaCount: Int
        get() = items.firstNotNullOfOrNull { it as? LegacyUserStoryViewersHeader }?.mediaCount ?: 0

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = UserListAdapter.viewTypeOf(items[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        UserListAdapter.createRow(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView
        // mediaCount is looked up again on every viewer bind; with no header in items it is 0, and
        // a viewer without a count shows 0.
        when (val item = items[position]) {
            is LegacyUserStoryViewersHeader -> UserListAdapter.bindHeader(row, item.title, item.viewerCount.toString())
            is GenericUserListItem -> UserListAdapter.bindUserItem(row, item,
                row.context.getString(R.string.user_list_stories_viewed, item.count ?: 0, mediaCount))
            is View -> UserListAdapter.bindAd(row, item)
        }
    }
}
