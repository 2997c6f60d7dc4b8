/*
 * Keeps a rank for each user item in a map built from items in list order. The constructor fills
 * the map, and refreshItems must be called again whenever items changes, or rows show stale
 * places. Binding reuses UserListAdapter's helpers and adds the rank and the like count to each
 * user row.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tech.analytics.R
import com.tech.analytics.models.GenericUserListItem

/**
 * Users ranked by how many of the posts they liked, in sections headed by
 * UserListAdapter.UserListHeader rows (most likes, least likes). Each user row shows its place
 * within its section and its like count.
 */
class RatingUserListAdapter(val items: MutableList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var adView: View? = null

    /** Place of each user row within its section, counted from 1; headers restart the count. */
    private val ranks = HashMap<GenericUserListItem, Int>()

    init {
        refreshItems()
    }

    /** Works the places out again, after rows were added or removed (an ad row counts for none). */
    fun refreshItems() {
        // For example [header, A, B, ad, header, C] gives A 1, B 2 and C 1: the ad is skipped, and
        // the second header starts the count again.
        ranks.clear()
        var rank = 0
        for (item in items) {
            when (item) {
                is UserListAdapter.UserListHeader -> rank = 0
                is GenericUserListItem -> {
                    rank++
                    ranks[item] = rank
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = UserListAdapter.viewTypeOf(items[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        UserListAdapter.createRow(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView
        when (val item = items[position]) {
            is UserListAdapter.UserListHeader -> UserListAdapter.bindHeader(row, item.title, item.count.toString())
            is GenericUserListItem -> {
                UserListAdapter.bindUser(row, item.userProfile, null)
                row.findViewById<TextView>(R.id.text_view_list_rank).apply {
                    // The rank view is made visible here because the shared user row is also used
                    // without a rank.
                    visibility = View.VISIBLE
                    // An item with no rank in the map shows an empty rank.
                    text = ranks[item]?.toString() ?: ""
                }
                // A user with no count shows 0 likes.
                row.findViewById<TextView>(R.id.text_view_list_count).text =
                    row.context.getString(R.string.user_list_like_count, item.count ?: 0)
            }
            is View -> UserListAdapter.bindAd(row, item)
        }
    }
}
