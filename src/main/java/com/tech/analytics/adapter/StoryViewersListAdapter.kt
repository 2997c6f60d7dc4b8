/*
 * Binds the story viewer analytics rows, each with an icon, a title and a badge for the size of
 * its viewer list. A row's meaning is taken from its position when clicked. Row 1 checks the
 * analytics flag here before opening the analysis or the paywall. The other rows map to a
 * ViewersFilter and hand it to StoryViewersActivity.startOrOpenPaywall with no story and the
 * MY_STORIES source.
 */
package com.tech.analytics.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.AnalyticsManager
import app.analytics.data.SubscriptionDataManager
import app.profile.ui.ProfileListItem
import com.tech.analytics.R
import com.tech.analytics.activity.StoryViewersActivity
import com.tech.analytics.activity.StoryViewersAnalysisActivity
import com.tech.analytics.activity.openSubscriptionScreenFor

/**
 * The story viewers analytics rows of the My Stories tab: an icon, a title and, for rows that
 * carry a viewer list, a badge with its size. The top viewers row (position 1) opens the story
 * viewers analysis; the others open the viewers of all own stories together, as the badge counts
 * them, under the filter they stand for (0 viewers not following the user, 2 followers who did not
 * view, 3 viewers the user does not follow). Without analytics a row opens the paywall.
 */
class StoryViewersListAdapter(var storyViewersAnalyticList: MutableList<ProfileListItem>) :
    RecyclerView.Adapter<StoryViewersListAdapter.ViewHolder>() {

    override fun getItemCount(): Int = storyViewersAnalyticList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_story_viewers_analytic, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(storyViewersAnalyticList[position], position)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(item: ProfileListItem, position: Int) {
            itemView.findViewById<ImageView>(R.id.image_view_analytic_icon).setImageResource(item.iconRes)
            itemView.findViewById<TextView>(R.id.text_view_analytic_title).text = item.title
            val badge = itemView.findViewById<TextView>(R.id.text_view_analytic_badge)
            // A null viewer list counts as 0. The badge shows for 1 or more (12 viewers shows
            // "12") and is hidden otherwise.
            val count = item.viewerList?.size ?: 0
            if (count > 0) {
                badge.text = count.toString()
                badge.visibility = View.VISIBLE
            } else {
                badge.visibility = View.GONE
            }
            // The click uses the position from binding, so the list's row order is part of the
            // contract: 1 is the analysis, 0, 2 and 3 are the filtered lists, and any other row is
            // the unfiltered list.
            itemView.setOnClickListener {
                val context = itemView.context
                if (position == 1) {
                    // Only the analytics flag counts for this row. A null status opens the
                    // paywall, which first fetches the status.
                    if (SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings?.isEnabled == true) {
                        StoryViewersAnalysisActivity.start(context, StoryViewersAnalysisActivity.storyViewersType())
                    } else {
                        openSubscriptionScreenFor(context, AnalyticsManager.SubscriptionPageSource.MY_STORIES)
                    }
                } else {
                    val filter = when (position) {
                        0 -> StoryViewersActivity.ViewersFilter.notFollowingMe
                        2 -> StoryViewersActivity.ViewersFilter.mutualFollowerNonViewers
                        3 -> StoryViewersActivity.ViewersFilter.iDontFollow
                        else -> StoryViewersActivity.ViewersFilter.all
                    }
                    // These rows do no access check here; the call gets the MY_STORIES source, the
                    // same one this row's own paywall path uses.
                    StoryViewersActivity.startOrOpenPaywall(context, null, filter, AnalyticsManager.SubscriptionPageSource.MY_STORIES)
                }
            }
        }
    }
}
