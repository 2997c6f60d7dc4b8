/*
 * Lists entries that are a header, DeletedContentItem rows, or the ad view itself. The row kind
 * comes from UserListAdapter.viewTypeOf, and the layouts and the header and ad binding come from
 * UserListAdapter's shared helpers. Only user rows get this file's own ViewHolder, which adds the
 * deletion text, the time and the post preview to the common user binding.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.Utilities
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.models.DeletedContentItem

/**
 * Likes, comments and tags that users took back: a DeletedCommentsAndLikesHeader row, then one row
 * per deleted item with the user, what was deleted and when, and the post it was on. Tapping the
 * post opens it.
 */
class DeletedCommentsAndLikesListAdapter(val items: MutableList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class DeletedCommentsAndLikesHeader(val title: String, val count: Int)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(item: DeletedContentItem) {
            val context = itemView.context
            // "comment" includes the comment's text (empty when it has none), "tag" has its own
            // text, and any other type, including null, reads as a deleted like.
            val what = when (item.type) {
                "comment" -> context.getString(R.string.deleted_comment, item.comment?.text ?: "")
                "tag" -> context.getString(R.string.deleted_tag)
                else -> context.getString(R.string.deleted_like)
            }
            // The deletion text goes in the detail line, where the user's full name would
            // otherwise be.
            UserListAdapter.bindUser(itemView, item.user, what)
            itemView.findViewById<TextView>(R.id.text_view_list_count).text =
                Utilities.getEventTimeText(context, item.timestamp)
            val preview = itemView.findViewById<ImageView>(R.id.image_view_post_preview)
            // The preview comes from the first media of the item's post; an item without one gets
            // no preview.
            val previewUrl = item.media?.media?.firstOrNull()?.image?.url
            if (previewUrl != null) {
                preview.visibility = View.VISIBLE
                Picasso.get().load(previewUrl).into(preview)
                preview.setOnClickListener(PostPreviewClickListener(this, item.media))
            } else {
                preview.visibility = View.GONE
                // Rows are recycled, so the listener must be cleared here too, or a hidden preview
                // would still open the previous item's post.
                preview.setOnClickListener(null)
            }
        }
    }

    var adView: View? = null

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = UserListAdapter.viewTypeOf(items[position])

    /**
     * User rows must get this ViewHolder because onBindViewHolder casts them to it; headers and
     * the ad get the plain shared holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == UserListAdapter.TYPE_USER) {
            ViewHolder(UserListAdapter.inflateRow(parent, viewType))
        } else {
            UserListAdapter.createRow(parent, viewType)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is DeletedCommentsAndLikesHeader -> UserListAdapter.bindHeader(holder.itemView, item.title, item.count.toString())
            is DeletedContentItem -> (holder as ViewHolder).bindItem(item)
            is View -> UserListAdapter.bindAd(holder.itemView, item)
        }
    }
}
