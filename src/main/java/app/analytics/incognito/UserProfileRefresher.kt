/*
 * Runnable that repaints a user profile fragment from data already stored on it: the profile
 * picture, the display name and the story ring. Only when a refresh is requested does it also
 * rebuild the two analysis lists. Both lists are cleared and refilled with ProfileListItem entries
 * in a fixed order, some of them gated by subscription flags, and the adapter then receives the
 * list that matches the selected tab. After that it updates the tab indicators, enables the header
 * controls, stops the placeholder animations and swaps the preview scroll view for the recycler
 * view. Nothing happens unless the fragment is added and not detached.
 */
package app.analytics.incognito

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import com.tech.analytics.InstafracApplication
import com.tech.analytics.R

import app.analytics.data.SubscriptionDataManager
import com.tech.analytics.models.InstagramResourceIdentifier
import app.profile.ui.ProfileListItem
import com.tech.analytics.session.AppSession
import app.util.Utilities
import io.fabric.sdk.android.Fabric

/**
 * With refreshRequested false, only the picture, name and story ring are updated. With true, the
 * lists, tabs, controls and preview are also rebuilt.
 */
class UserProfileRefresher(val fragment: UserProfileTabFragment, val refreshRequested: Boolean) :
    Runnable {
    override fun run() {
        if (fragment.isAdded && !fragment.isDetached) {
            val picasso = Picasso.get()
            // No callback is passed to into, so the success or failure of the image load is not
            // observed here.
            picasso.load(fragment.selfProfile?.profilePicUrl)
                .into(fragment.requireView().findViewById<ImageView>(R.id.image_view_user_picture), null)
            // The full name is preferred, and the username is used only when the full name is
            // null. An empty full name therefore still shows as empty text.
            fragment.requireView().findViewById<TextView>(R.id.text_view_username)?.apply { text = fragment.selfProfile?.fullName ?: fragment.selfProfile?.username }
            // The story ring is only shown while the user has active reel media
            if (fragment.activeReelData?.latestReelMedia == null) {
                fragment.requireView().findViewById<FrameLayout>(R.id.frame_layout_user_picture)
                    ?.apply { background = null }
            } else {
                // The drawable is fetched through the fragment's activity. If there is no activity
                // it resolves to null and the ring is cleared, as in the branch above.
                fragment.requireView().findViewById<FrameLayout>(R.id.frame_layout_user_picture)
                    ?.apply { background = fragment.activity?.getDrawable(R.drawable.image_brand_story_bg_1) }
            }
            // Without a requested refresh the method ends here, and the lists, tabs and controls
            // keep their current state.
            if (refreshRequested) {
                // Both lists are cleared before refilling so that repeated refreshes do not
                // duplicate entries. The order of the add calls is the display order.
                fragment.postsList.clear()
                // The active stories entry goes first, and only when the reel media list exists
                // and has at least one item. With zero items it is left out, and the list starts
                // with the not-following-back entry.
                if (fragment.selfReelMediaList != null && fragment.selfReelMediaList!!.items.size > 0) {
                    val localId = InstagramResourceIdentifier.selfViewerExistingReelMediaList
                    val selfReelMediaListItem =
                        ProfileListItem(localId, R.drawable.ic_profile_viewers, fragment.getString(R.string.active_stories_title), fragment.selfReelMediaList)
                    fragment.postsList.add(selfReelMediaListItem)
                }
                // The not-following-back, blockers and lost followers entries are always added, in
                // that order.
                val usersNotFollowingSelfBackItem =
                    ProfileListItem(InstagramResourceIdentifier.usersNotFollowingSelfBack, R.drawable.ic_user_unfollow, fragment.getString(R.string.analysis_item_title_users_not_following_you_back), fragment.usersNotFollowingSelfBack)
                fragment.postsList.add(usersNotFollowingSelfBackItem)
                val blockersItem = ProfileListItem(InstagramResourceIdentifier.blockers, R.drawable.ic_blocker, fragment.getString(R.string.analysis_item_title_blockers), fragment.blockers)
                fragment.postsList.add(blockersItem)
                val lostFollowersItem =
                    ProfileListItem(InstagramResourceIdentifier.lostFollowers, R.drawable.ic_unfollowers, fragment.getString(R.string.analysis_item_title_unfollowers), fragment.lostFollowers)
                fragment.postsList.add(lostFollowersItem)
                // The profile viewers entry appears only while the subscription manager does not
                // hide it.
                if (!SubscriptionDataManager.hideProfileViewers) {
                    val profileViewersItem =
                        ProfileListItem(InstagramResourceIdentifier.profileViewers, R.drawable.ic_profile_pic_indicator, fragment.getString(R.string.analysis_item_title_profile_viewers), fragment.profileViewers)
                    fragment.postsList.add(profileViewersItem)
                }
                // Both branches add one recent story viewers entry with the same icon and title.
                // The flag picks only the identifier and the data source, storyViewers or
                // recentViewAnalysis.
                if (fragment.useLegacyRecentStoryViewers) {
                    val recentReelMediaViewListItem =
                        ProfileListItem(InstagramResourceIdentifier.recentReelMediaViewList, R.drawable.ic_view_stories, fragment.getString(R.string.analysis_item_title_recent_story_viewers), fragment.storyViewers)
                    fragment.postsList.add(recentReelMediaViewListItem)
                } else {
                    val recentReelMediaViewListItem =
                        ProfileListItem(InstagramResourceIdentifier.recentViewAnalysis, R.drawable.ic_view_stories, fragment.getString(R.string.analysis_item_title_recent_story_viewers), fragment.recentViewAnalysis)
                    fragment.postsList.add(recentReelMediaViewListItem)
                }
                val usersNotFollowedBySelfBackItem =
                    ProfileListItem(InstagramResourceIdentifier.usersNotFollowedBySelfBack, R.drawable.ic_followback, fragment.getString(R.string.analysis_item_title_users_not_followed_back_by_you), fragment.usersNotFollowedBySelfBack)
                fragment.postsList.add(usersNotFollowedBySelfBackItem)
                // The engagement list always starts with gained followers, followed by each
                // optional item that is not hidden.
                fragment.engagementList.clear()
                val gainedFollowersItem =
                    ProfileListItem(InstagramResourceIdentifier.gainedFollowers, R.drawable.ic_followers, fragment.getString(R.string.gainedFollowers_title), fragment.gainedFollowers)
                fragment.engagementList.add(gainedFollowersItem)
                // Comparing with false means a null subscription status model leaves out this item
                // and every optional item below, the same as a true flag would.
                if (SubscriptionDataManager.subscriptionStatusModel?.isLikersMostHidden == false) {
                    // This item is built without a data argument, unlike most others. The most
                    // liked posts item below is built the same way.
                    val likersMostItem = ProfileListItem(
                        InstagramResourceIdentifier.likersMost,
                        R.drawable.ic_follow_suggestions,
                        fragment.getString(R.string.mostLeastLikes_title)
                    )
                    fragment.engagementList.add(likersMostItem)
                }
                if (SubscriptionDataManager.subscriptionStatusModel?.isNonFollowedLikesHidden == false) {
                    val nonFollowedLikesItem =
                        ProfileListItem(InstagramResourceIdentifier.nonFollowedLikes, R.drawable.ic_heart_broken, fragment.getString(R.string.usersIStalk_title), fragment.nonFollowedLikes)
                    fragment.engagementList.add(nonFollowedLikesItem)
                }
                if (SubscriptionDataManager.subscriptionStatusModel?.isNonFollowerLikesHidden == false) {
                    val nonFollowerLikesItem =
                        ProfileListItem(InstagramResourceIdentifier.nonFollowerLikes, R.drawable.ic_secret_fan, fragment.getString(R.string.secretAdmirers_title), fragment.nonFollowerLikes)
                    fragment.engagementList.add(nonFollowerLikesItem)
                }
                if (SubscriptionDataManager.subscriptionStatusModel?.isLikeAndCommentDeletersHidden == false) {
                    val likeAndCommentDeletersItem =
                        ProfileListItem(InstagramResourceIdentifier.likeAndCommentDeleters, R.drawable.ic_deleted_comments, fragment.getString(R.string.deletedCommentsAndLikes_title), fragment.likeAndCommentDeleters)
                    fragment.engagementList.add(likeAndCommentDeletersItem)
                }
                if (SubscriptionDataManager.subscriptionStatusModel?.isDeletedTaggedPostsHidden == false) {
                    val deletedTaggedPostsItem =
                        ProfileListItem(InstagramResourceIdentifier.deletedTaggedPosts, R.drawable.ic_deleted_tags, fragment.getString(R.string.deletedTaggedPosts_title), fragment.deletedTaggedPosts)
                    fragment.engagementList.add(deletedTaggedPostsItem)
                }
                if (SubscriptionDataManager.subscriptionStatusModel?.isMostLikedPostsHidden == false) {
                    val mostLikedItem = ProfileListItem(
                        InstagramResourceIdentifier.mostLikedPosts,
                        R.drawable.ic_like_black_24dp,
                        fragment.getString(R.string.mostLeastLikedPosts_title)
                    )
                    fragment.engagementList.add(mostLikedItem)
                }
                // Tab index 0 shows the posts list under list id 0. Any other index shows the
                // engagement list under id 1.
                if (0 == fragment.selectedTabIndex) {
                    fragment.userProfileActivityLogAdapter?.setItems(0, fragment.postsList)
                } else {
                    fragment.userProfileActivityLogAdapter?.setItems(1, fragment.engagementList)
                }
                // A full data set change is signalled because both lists may have changed
                // entirely.
                fragment.userProfileActivityLogAdapter?.notifyDataSetChanged()
                // The tab bar is made visible here but is never hidden by this code. When analysis
                // is hidden, the bar keeps whatever visibility it already had.
                if (!fragment.isAnalysisHidden) {
                    fragment.requireView().findViewById<TabLayout>(R.id.tab_layout_users_posts)
                        ?.apply { visibility = View.VISIBLE }
                }
                try {
                    // Copies of both lists are passed, so changes the handler makes to them do not
                    // reach postsList or engagementList.
                    fragment.handleProfileTabIndicatorsVisibility(ArrayList(fragment.postsList), ArrayList(fragment.engagementList))
                } catch (c: Exception) {
                    // A failure in the indicator update is reported to Crashlytics instead of
                    // propagating. Fabric is set up first, and the session is loaded so the report
                    // carries the user id when one is stored.
                    try {
                        Fabric.with(InstafracApplication.instance, Answers())
                        AppSession.load()
                        if (AppSession.hasUserId()) {
                            AppSession.load()
                            Crashlytics.setUserIdentifier(AppSession.userId())
                        }
                        Crashlytics.logException(c)
                    } catch (ex: Exception) {
                        // crash reporting failures are ignored
                    }
                }
                // The picture, name, search and settings controls are set enabled at this point,
                // once the lists have been filled.
                fragment.requireView().findViewById<FrameLayout>(R.id.frame_layout_user_picture)
                    .isEnabled=true
                fragment.requireView().findViewById<LinearLayout>(R.id.linear_layout_name)
                    .isEnabled=true
                fragment.requireView().findViewById<ImageButton>(R.id.button_search)
                    .isEnabled=true
                fragment.requireView().findViewById<ImageButton>(R.id.button_settings)
                    .isEnabled=true
                // Each child of the analysis list that is a LottieAnimationView has its animation
                // cancelled. Other child types are skipped by the as? cast.
                for (i in 0 until fragment.requireView().findViewById<LinearLayout>(R.id.linear_layout_analysis_list).childCount) {
                    (fragment.requireView().findViewById<LinearLayout>(R.id.linear_layout_analysis_list)
                        .getChildAt(i) as? LottieAnimationView)?.apply { cancelAnimation() }
                }
                // The preview scroll view is removed from layout and the recycler view is shown,
                // so the real list replaces the preview. The flag below records this.
                fragment.requireView().findViewById<NestedScrollView>(R.id.nested_scroll_view_preview_analysis_list)
                    .visibility = View.GONE
                fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_people_activities)?.apply { visibility = View.VISIBLE }
                fragment.isAnalysisPreviewHidden = false
                // This block runs once per fragment. The first refresh sets isInitialLoadDone and
                // resizes the first posts tab's title in bold italic, and later refreshes skip it.
                if (!fragment.isInitialLoadDone) {
                    fragment.isInitialLoadDone = true
                    // From getTabAt onward every step is null-checked, so a missing tab, custom
                    // view or title view simply skips the resize.
                    val tabView = fragment.requireView().findViewById<TabLayout>(R.id.tab_layout_users_posts).getTabAt(0)?.customView
                    val textView = tabView?.findViewById<TextView>(R.id.text_view_tab_title)
                    textView?.let {
                        Utilities.resizeTabsWidth(it, "bold_italic")
                    }
                }
            }
        }
    }

}
