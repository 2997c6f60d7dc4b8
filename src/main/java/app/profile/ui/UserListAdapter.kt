/*
 * A plain user-list adapter whose companion is also the row toolkit for every user-list adapter in
 * the package. viewTypeOf picks a row kind from the entry's class, inflateRow and createRow build
 * the matching layout, and the bind helpers fill headers, users and the ad. Because viewTypeOf
 * knows the other adapters' header classes, a new header class must be added there too, or it gets
 * the user row layout.
 */
package app.profile.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.models.GenericUserListItem
import com.tech.analytics.models.UserProfile

/**
 * A user list: header rows, user rows and, once an ad is ready, the ad row (UserListAdListener
 * puts [adView] into [items]). A user row opens that user's profile.
 */
class UserListAdapter(val items: MutableList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Header row: the list's title and how many users it has. */
    class UserListHeader(val title: String, val count: Int)

    var adView: View? = null

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = viewTypeOf(items[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        createRow(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is UserListHeader -> bindHeader(holder.itemView, item.title, item.count.toString())
            is GenericUserListItem -> bindUserItem(holder.itemView, item)
            is View -> bindAd(holder.itemView, item)
        }
    }

    /** Row kinds and binders shared by the user list adapters. */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_USER = 1
        const val TYPE_AD = 2

        /**
         * The ad row is recognized by the entry being a View itself; any entry that is neither a
         * View nor a known header counts as a user.
         */
        internal fun viewTypeOf(item: Any): Int = when (item) {
            is View -> TYPE_AD
            is UserListHeader,
            is UserStoryViewersListAdapter.UserStoryViewersHeader,
            is LegacyUserStoryViewersListAdapter.LegacyUserStoryViewersHeader,
            is DeletedCommentsAndLikesListAdapter.DeletedCommentsAndLikesHeader -> TYPE_HEADER
            else -> TYPE_USER
        }

        /**
         * Any view type other than header or ad gets the user layout.
         */
        internal fun inflateRow(parent: ViewGroup, viewType: Int): View {
            val layout = when (viewType) {
                TYPE_HEADER -> R.layout.list_item_user_list_header
                TYPE_AD -> R.layout.list_item_ad
                else -> R.layout.list_item_user
            }
            return LayoutInflater.from(parent.context).inflate(layout, parent, false)
        }

        /**
         * The holder has no binding logic of its own; the adapters bind through its itemView with
         * the helpers below.
         */
        internal fun createRow(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(inflateRow(parent, viewType)) {}

        /**
         * The count arrives as text, so callers choose how to format it.
         */
        internal fun bindHeader(row: View, title: String, count: String) {
            row.findViewById<TextView>(R.id.text_view_list_header_title).text = title
            row.findViewById<TextView>(R.id.text_view_list_header_count).text = count
        }

        /** Picture, username, full name (or [detail] when given); a tap opens the profile. */
        internal fun bindUser(row: View, user: UserProfile?, detail: CharSequence?) {
            val picture = row.findViewById<ImageView>(R.id.image_view_list_user_picture)
            // Without a picture URL the image is cleared, so a recycled row does not keep the
            // previous user's picture.
            if (user?.profilePicUrl != null) {
                Picasso.get().load(user.profilePicUrl).into(picture)
            } else {
                picture.setImageDrawable(null)
            }
            // A null user leaves the username empty.
            row.findViewById<TextView>(R.id.text_view_list_username).text = user?.username
            row.findViewById<TextView>(R.id.text_view_list_detail).text = detail ?: user?.fullName
            // With no user, the click listener is cleared rather than left pointing at the
            // previous user.
            row.setOnClickListener(user?.let { UserProfileClickListener(it) })
        }

        /** A user row with its count (the item's own by default) and the "new" badge. */
        internal fun bindUserItem(row: View, item: GenericUserListItem, count: String = item.count?.toString() ?: "") {
            bindUser(row, item.userProfile, null)
            row.findViewById<TextView>(R.id.text_view_list_count).text = count
            // The "new" badge follows isHighlighted and is hidden otherwise, so recycled rows do
            // not keep an old badge.
            row.findViewById<ImageView>(R.id.image_view_list_new).visibility =
                if (item.isHighlighted()) View.VISIBLE else View.GONE
        }

        /** The ad view moves into this row; it is taken out of a row it was bound to before. */
        internal fun bindAd(row: View, adView: View) {
            val container = row.findViewById<FrameLayout>(R.id.frame_layout_ad_container)
            // An Android view can have only one parent, so the ad is taken out of its old row
            // before it is added here; when it already sits in this container, nothing changes.
            if (adView.parent !== container) {
                (adView.parent as? ViewGroup)?.removeView(adView)
                // Anything left in the recycled container is removed before the ad goes in.
                container.removeAllViews()
                container.addView(adView)
            }
        }
    }
}
