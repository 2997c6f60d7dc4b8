/*
 * An adapter for the self-profile list in which position 0 is always the story tray and post i
 * sits at position i + 1. It also receives a post load: onStart empties items and refreshes,
 * onUpdate appends posts one at a time, and onFinish runs the finished callback given at
 * construction. The stories are fixed at construction; only items changes afterwards.
 */
package app.profile.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.adapter.UserMediaAdapter
import com.tech.analytics.api.ApiError
import com.tech.analytics.models.MediaList
import com.tech.analytics.models.ReelMediaItem

/**
 * The post list of the self-profile screen, which also listens to the post loads: the first row
 * is the tray of active stories, then one row per post. A load starts with onStart, hands its
 * posts to onUpdate and ends with onFinish.
 */
class PostListListener(
    private val stories: List<ReelMediaItem>?,
    private val finished: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** The posts shown below the story tray. */
    val items: MutableList<MediaList> = ArrayList()

    /** The story tray row: a thumbnail per active story; a tap opens the story viewer there. */
    class StoryTrayHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(stories: List<ReelMediaItem>?) {
            val tray = itemView.findViewById<LinearLayout>(R.id.linear_layout_story_tray)
            // Clearing first keeps a rebound tray from stacking a second set of entries.
            tray.removeAllViews()
            stories?.forEachIndexed { index, reel ->
                val entry = LayoutInflater.from(itemView.context).inflate(R.layout.list_item_story_tray_entry, tray, false)
                reel.imageUrl?.let {
                    Picasso.get().load(it).into(entry.findViewById<ImageView>(R.id.image_view_story_thumbnail))
                }
                // The listener gets the holder, the whole story list and this entry's index, so
                // the viewer can open at the tapped story.
                entry.setOnClickListener(StoryTrayClickListener(this, stories, index, reel))
                tray.addView(entry)
            }
            // Without stories the row takes no space.
            itemView.layoutParams = itemView.layoutParams.apply {
                height = if (stories.isNullOrEmpty()) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    /** A new load replaces the posts shown. */
    fun onStart() {
        // The tray row stays after clearing, because getItemCount always adds one for it.
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends [posts], each announced as inserted. A paged load also passes its next-page cursor,
     * its error and its page number; a replay of loaded posts passes neither cursor nor error.
     */
    fun onUpdate(posts: List<MediaList>?, nextMaxId: String?, error: ApiError?, page: Int) {
        // A null list appends nothing. Each post is added before its notifier runs, so every
        // notification sees the list with that post in place.
        posts?.forEach {
            items.add(it)
            TrayInsertNotifier(this).run()
        }
    }

    fun onFinish() {
        finished()
    }

    /**
     * The extra row is the tray, so with no posts the count is 1, not 0.
     */
    override fun getItemCount(): Int = items.size + 1

    /**
     * The row kind depends only on the position, not on the data.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_TRAY else TYPE_POST

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_TRAY) {
            StoryTrayHolder(inflater.inflate(R.layout.list_item_story_tray, parent, false))
        } else {
            // Posts reuse UserMediaAdapter's ViewHolder, inflated with this adapter's own post
            // layout.
            UserMediaAdapter.ViewHolder(inflater.inflate(R.layout.list_item_post, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StoryTrayHolder) {
            holder.bindItem(stories)
        } else if (holder is UserMediaAdapter.ViewHolder) {
            // Subtracting one skips the tray; for example position 3 shows items[2].
            val post = items[position - 1]
            holder.bindItem(post)
            // The caption is written after bindItem has run.
            holder.itemView.findViewById<TextView>(R.id.text_view_post_caption).text = post.caption
        }
    }

    private companion object {
        const val TYPE_TRAY = 0
        const val TYPE_POST = 1
    }
}
