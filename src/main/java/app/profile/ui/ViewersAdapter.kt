package app.profile.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tech.analytics.R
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

    private val items: List<GenericUserListItem> = (firstViewers ?: emptyList()) + (secondViewers ?: emptyList())

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        UserListAdapter.createRow(parent, UserListAdapter.TYPE_USER)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        UserListAdapter.bindUser(holder.itemView, item.userProfile, null)
        holder.itemView.findViewById<TextView>(R.id.text_view_list_count).text = item.count?.toString() ?: ""
        holder.itemView.findViewById<ImageView>(R.id.image_view_list_new).visibility =
            if (item.isHighlighted()) View.VISIBLE else View.GONE
    }
}
