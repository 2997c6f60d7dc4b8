/*
 * Concatenates the two lists once, at construction, into a fixed list and binds every position as
 * a plain user row, with no header or ad rows.
 */
package app.profile.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tech.analytics.models.GenericUserListItem

/**
 * A list of story viewers. Reply or profile viewers (first list) come before story viewers or the
 * viewers in detail (second list); either list may be null. A row shows the user and the count
 * the list gives for that user, and opens the user's profile.
 */
class ViewersAdapter(
    firstViewers: List<GenericUserListItem>?,
    secondViewers: List<GenericUserListItem>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null list counts as empty, so 3 viewers and null give 3 rows; the concatenation is a new
     * list, so later changes to the lists passed in are not seen.
     */
    private val items: List<GenericUserListItem> = (firstViewers ?: emptyList()) + (secondViewers ?: emptyList())

    override fun getItemCount(): Int = items.size

    /**
     * The viewType is ignored, because every row here is a user row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        UserListAdapter.createRow(parent, UserListAdapter.TYPE_USER)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        UserListAdapter.bindUserItem(holder.itemView, items[position])
    }
}
