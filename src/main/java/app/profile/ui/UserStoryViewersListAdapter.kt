/*
 * Binds sectioned story-viewer lists through UserListAdapter's helpers. Unlike the legacy adapter,
 * a viewer row's text uses only that viewer's own view count.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tech.analytics.R
import com.tech.analytics.models.GenericUserListItem

/**
 * Recent story viewers from the viewer analysis, in sections (story viewers, replies...) headed by
 * UserStoryViewersHeader rows. A viewer row shows how many of the stories the user watched.
 */
class UserStoryViewersListAdapter(val items: MutableList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class UserStoryViewersHeader(val title: String, val count: Int)

    var adView: View? = null

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = UserListAdapter.viewTypeOf(items[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        UserListAdapter.createRow(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView
        // A viewer without a count shows empty text, not 0.
        when (val item = items[position]) {
            is UserStoryViewersHeader -> UserListAdapter.bindHeader(row, item.title, item.count.toString())
            is GenericUserListItem -> UserListAdapter.bindUserItem(row, item,
                item.count?.let { row.context.getString(R.string.user_list_view_count, it) } ?: "")
            is View -> UserListAdapter.bindAd(row, item)
        }
    }
}
