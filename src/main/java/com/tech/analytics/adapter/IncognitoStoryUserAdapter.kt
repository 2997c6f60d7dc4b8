/*
 * Binds the users of an IncognitoReelsTray to grid tiles, one per reel, by position. Each tile
 * loads its cover and avatar with Picasso, shows the unseen mark from reel.isSeen and, when
 * tapped, checks the subscription status before opening the viewer with the whole tray or the
 * paywall.
 */
package com.tech.analytics.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.AnalyticsManager
import app.analytics.data.SubscriptionDataManager
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.activity.UserStoriesActivity
import com.tech.analytics.activity.openSubscriptionScreenFor
import com.tech.analytics.models.IncognitoReelsTray
import com.tech.analytics.models.Reel
import java.lang.ref.WeakReference

/**
 * The grid of the incognito tab: one tile per user with stories, showing the user's latest story
 * picture, picture and username. Reels not yet watched in the app carry the unseen mark. A tile
 * opens the anonymous story viewer at that user when analytics or access is granted, otherwise the
 * paywall.
 */
class IncognitoStoryUserAdapter(
    private val contextRef: WeakReference<Context>,
    var currentReelsTray: IncognitoReelsTray
) : RecyclerView.Adapter<IncognitoStoryUserAdapter.ViewHolder>() {

    override fun getItemCount(): Int = currentReelsTray.reels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_incognito_story_user, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(currentReelsTray.reels[position], position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(reel: Reel, position: Int) {
            val cover = itemView.findViewById<ImageView>(R.id.image_view_story_cover)
            // The last item is the cover. A reel with no items, or a null url, clears the image so
            // that a recycled tile does not keep another user's picture.
            val coverUrl = reel.items.lastOrNull()?.imageUrl
            if (coverUrl != null) {
                Picasso.get().load(coverUrl).into(cover)
            } else {
                cover.setImageDrawable(null)
            }
            val picture = itemView.findViewById<ImageView>(R.id.image_view_story_user)
            val profilePicUrl = reel.user?.profilePicUrl
            if (profilePicUrl != null) {
                Picasso.get().load(profilePicUrl).into(picture)
            } else {
                picture.setImageDrawable(null)
            }
            itemView.findViewById<TextView>(R.id.text_view_story_username).text = reel.user?.username
            // INVISIBLE rather than GONE keeps the tile's layout the same whether or not the mark
            // shows.
            itemView.findViewById<View>(R.id.view_unseen_indicator).visibility =
                if (reel.isSeen) View.INVISIBLE else View.VISIBLE
            // The listener captures the bound position and passes the whole current tray, so the
            // viewer starts at this user's reel.
            itemView.setOnClickListener {
                // The context is held weakly; once it has been collected, the tap is ignored.
                val context = contextRef.get() ?: return@setOnClickListener
                val status = SubscriptionDataManager.subscriptionStatusModel
                // Either flag grants the viewer. A null status counts as neither, so the paywall
                // opens, and openSubscriptionScreenFor fetches the status first.
                if (status?.analyticsSettings?.isEnabled == true || status?.hasAccess == true) {
                    UserStoriesActivity.start(context, currentReelsTray, position)
                } else {
                    openSubscriptionScreenFor(context, AnalyticsManager.SubscriptionPageSource.ANONYMOUS_STORYWATCH)
                }
            }
        }
    }
}
