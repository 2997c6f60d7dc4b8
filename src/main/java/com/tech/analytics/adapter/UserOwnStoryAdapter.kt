/*
 * Binds the user's own story items from a ReelTray into story cells, reading the owner picture
 * from the hosting fragment's selfProfile on each bind. updateStories swaps the tray and the two
 * display flags that every bind reads, so the fragment can reuse one adapter for placeholders,
 * viewer counts and time-ago labels. Binding relies on getItemCount returning 0 while the tray is
 * null.
 */
package com.tech.analytics.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.AnalyticsManager
import app.analytics.incognito.UserStoryTabFragment
import app.util.Utilities
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.activity.StoryViewersActivity
import com.tech.analytics.models.ReelMediaItem
import com.tech.analytics.models.ReelTray

/**
 * The horizontal strip of the user's own stories in the My Stories tab. Each cell shows the
 * story's picture, the user's picture and a label: the viewer count, or how long ago the story was
 * posted when [showTimeAgo] is set (the video, liked and replied filters). Placeholder cells (the
 * strip shown before the stories load) stay blank and do nothing when tapped; a story cell opens
 * that story's viewers.
 */
class UserOwnStoryAdapter(
    private val fragment: UserStoryTabFragment,
    private var reelTray: ReelTray?,
    private var showTimeAgo: Boolean,
    private var isPlaceholder: Boolean
) : RecyclerView.Adapter<UserOwnStoryAdapter.ViewHolder>() {

    /**
     * Only stores the new values; nothing here notifies the RecyclerView, so cells show them once
     * the caller has it rebind.
     */
    fun updateStories(reelTray: ReelTray?, showTimeAgo: Boolean, isPlaceholder: Boolean) {
        this.reelTray = reelTray
        this.showTimeAgo = showTimeAgo
        this.isPlaceholder = isPlaceholder
    }

    /**
     * Zero items while there is no tray or no item list, which keeps onBindViewHolder from running
     * against a null tray.
     */
    override fun getItemCount(): Int = reelTray?.items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_user_own_story, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because a null tray makes getItemCount 0, so no position is bound then.
        holder.bindItem(reelTray!!.items[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(item: ReelMediaItem) {
            val thumbnail = itemView.findViewById<ImageView>(R.id.image_view_story_thumbnail)
            val owner = itemView.findViewById<ImageView>(R.id.image_view_story_owner)
            val label = itemView.findViewById<TextView>(R.id.text_view_story_label)
            // Placeholder cells clear every view and drop the click listener, so a recycled story
            // cell neither keeps its old picture nor still opens viewers.
            if (isPlaceholder) {
                thumbnail.setImageDrawable(null)
                owner.setImageDrawable(null)
                label.text = null
                itemView.setOnClickListener(null)
                return
            }
            if (item.imageUrl != null) {
                Picasso.get().load(item.imageUrl).into(thumbnail)
            } else {
                thumbnail.setImageDrawable(null)
            }
            // Read at bind time, so a profile that loads later shows only after the cells are
            // bound again.
            val profilePicUrl = fragment.selfProfile?.profilePicUrl
            if (profilePicUrl != null) {
                Picasso.get().load(profilePicUrl).into(owner)
            } else {
                owner.setImageDrawable(null)
            }
            label.text = if (showTimeAgo) {
                Utilities.getEventTimeText(itemView.context, item.timestamp)
            } else {
                // A missing viewer count shows as 0 in the story_viewer_count string.
                itemView.context.getString(R.string.story_viewer_count, item.viewerCount ?: 0)
            }
            // Passes this story's id, the all filter and MY_STORY_DETAIL_VIEWERS as the page
            // source to StoryViewersActivity.startOrOpenPaywall.
            itemView.setOnClickListener {
                StoryViewersActivity.startOrOpenPaywall(
                    itemView.context, item.id, StoryViewersActivity.ViewersFilter.all,
                    AnalyticsManager.SubscriptionPageSource.MY_STORY_DETAIL_VIEWERS
                )
            }
        }
    }
}
