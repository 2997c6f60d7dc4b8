/*
 * Holds two row lists, shows the one chosen by selectedListType, and routes a tapped row to the
 * screen that matches its identifier and data. items is the list actually bound. It is recomputed
 * from selectedListType only in the constructor and in refreshSelectedList, so after changing
 * selectedListType or a list field directly the caller has to call refreshSelectedList and then
 * have the RecyclerView rebind. On tap, openItem first checks paywallSource against the current
 * subscription status. It then falls back to the story viewer, the own profile or a user list.
 */
package com.tech.analytics.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.AnalyticsManager.SubscriptionPageSource
import app.analytics.data.SessionPrefs
import app.analytics.data.SubscriptionDataManager
import app.profile.ui.ProfileListItem
import com.tech.analytics.R
import com.tech.analytics.activity.UserListActivity
import com.tech.analytics.activity.UserSelfProfileActivity
import com.tech.analytics.activity.UserStoriesActivity
import com.tech.analytics.activity.openSubscriptionScreenFor
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.ReelTray

/**
 * The rows of the profile tab: the analysis list (selectedListType 0) or the engagement list
 * (selectedListType 1). Both lists are kept; the selected one is shown.
 */
class UserProfileActivityLogAdapter(
    var selectedListType: Int,
    var postList: ArrayList<ProfileListItem>,
    var engagementList: ArrayList<ProfileListItem>
) : RecyclerView.Adapter<UserProfileActivityLogAdapter.ViewHolder>() {

    /**
     * Any type other than 0 selects the engagement list; items refers to one of the two lists and
     * is not a copy.
     */
    private var items: List<ProfileListItem> = if (selectedListType == 0) postList else engagementList

    /** Shows the list of the current selectedListType. */
    fun refreshSelectedList() {
        items = if (selectedListType == 0) postList else engagementList
    }

    /** Keeps [items] as the list of [type] and shows it when that type is selected. */
    fun setItems(type: Int, items: ArrayList<ProfileListItem>) {
        // Same rule as items: 0 replaces the analysis list, any other value the engagement list.
        // The new list is bound only if its type is the selected one, and only after the caller
        // notifies the RecyclerView.
        if (type == 0) postList = items else engagementList = items
        refreshSelectedList()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_profile_activity_log, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(item: ProfileListItem) {
            itemView.findViewById<ImageView>(R.id.image_view_log_icon).setImageResource(item.iconRes)
            itemView.findViewById<TextView>(R.id.text_view_log_title).text = item.title
            // Rows built without data (the likes and liked-posts rows) show no count.
            itemView.findViewById<TextView>(R.id.text_view_log_count).text = item.count?.toString() ?: ""
            // The new-badge shows when at least one highlight item is highlighted; a null or empty
            // highlight list hides it.
            itemView.findViewById<ImageView>(R.id.image_view_log_new).visibility =
                if (item.highlightItems?.any { it.isHighlighted() } == true) View.VISIBLE else View.GONE
            itemView.setOnClickListener { openItem(item) }
        }

        /**
         * Active stories open in the story viewer and the liked-posts row opens the own profile
         * with its post tabs. Every other row opens its user list, or the paywall while it is locked.
         */
        private fun openItem(item: ProfileListItem) {
            val context = itemView.context
            val tray = item.data as? ReelTray
            // The paywall check comes first, so a locked row opens the subscription screen even
            // when it carries a story tray.
            val paywall = paywallSource(item.identifier)
            // A missing status model, missing settings or a null isEnabled all count as not
            // enabled, so a paywalled row stays locked until the analytics settings say it is
            // enabled.
            if (paywall != null && SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings?.isEnabled != true) {
                openSubscriptionScreenFor(context, paywall)
            } else if (tray != null) {
                // A tray with no story items opens nothing, since the viewer would start at index
                // 0.
                if (tray.items.isNotEmpty()) {
                    UserStoriesActivity.start(context, tray, 0)
                }
            } else if (item.identifier == InstagramResourceIdentifier.mostLikedPosts) {
                val intent = Intent(context, UserSelfProfileActivity::class.java)
                // The own profile is opened by the signed-in user's pk from SessionPrefs.
                intent.putExtra("self_user_pk", SessionPrefs.getUserPk())
                context.startActivity(intent)
            } else {
                // Every remaining row opens the user list for its identifier with the row title,
                // including paywalled rows once analytics is enabled.
                UserListActivity.start(context, item.identifier, item.title)
            }
        }

        /** The paywall page of a row that needs analytics, or null for a free row. */
        private fun paywallSource(identifier: InstagramResourceIdentifier): SubscriptionPageSource? {
            val status = SubscriptionDataManager.subscriptionStatusModel
            return when (identifier) {
                InstagramResourceIdentifier.blockers -> SubscriptionPageSource.BLOCKERS
                InstagramResourceIdentifier.profileViewers -> SubscriptionPageSource.PROFILE_VIEWERS
                InstagramResourceIdentifier.recentReelMediaViewList -> SubscriptionPageSource.STORY_VIEWERS
                InstagramResourceIdentifier.recentViewAnalysis -> SubscriptionPageSource.RECENT_STORY_VIEW_ANALYSIS
                InstagramResourceIdentifier.nonFollowerLikes -> SubscriptionPageSource.NON_FOLLOWER_LIKES
                InstagramResourceIdentifier.likeAndCommentDeleters -> SubscriptionPageSource.LIKE_AND_COMMENT_DELETERS
                InstagramResourceIdentifier.deletedTaggedPosts -> SubscriptionPageSource.DELETED_TAGGED_POSTS
                // These two rows are free unless the status marks them as paid; a null status or a
                // false flag returns null and leaves the row open.
                InstagramResourceIdentifier.usersNotFollowingSelfBack ->
                    if (status?.paidUserNotFollowingSelfBack == true) SubscriptionPageSource.USERS_NOT_FOLLOWING_SELF_BACK else null
                InstagramResourceIdentifier.lostFollowers ->
                    if (status?.paidUserLostFollowers == true) SubscriptionPageSource.LOST_FOLLOWERS else null
                else -> null
            }
        }
    }
}
