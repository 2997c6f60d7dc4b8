/*
 * Shows the signed-in user's own profile from one batched load of four models: the profile, the
 * user's current reel media and the most and least liked post feeds, optionally for the pk from
 * the intent. The loader callback stores each result in a field by its identifier and then
 * switches to the UI thread for showProfile. showProfile fills the header, sets the story ring,
 * installs a PostListListener as the list adapter and asks a new PostPager for a replay. Tab
 * selections store the position and ask the same pager again. The loading flag keeps a second
 * replay from starting while one is running, and onPostsShown ends each replay.
 */
package com.tech.analytics.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.CountFormatter
import app.profile.ui.PostListListener
import app.ui.callbacks.PostListScrollWrapper
import app.ui.callbacks.PostScrollRunnable
import app.ui.callbacks.SelfProfileClickListener
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.DataRequests
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.ReelTray
import com.tech.analytics.models.UserMediaFeed
import com.tech.analytics.models.UserProfile

/**
 * The signed-in user's own profile (extra "self_user_pk"): the header, the tray of active stories
 * and the posts in two tabs, most liked (tab 0) and least liked (tab 1). Switching tabs replays
 * the loaded posts of that tab into the list.
 */
class UserSelfProfileActivity : BaseActivity() {

    /** Keeps one replay of the posts running at a time. */
    class PostPager(private val activity: UserSelfProfileActivity) {
        /**
         * While true, load returns at once, so tab taps during a replay do not queue further
         * replays.
         */
        var loading = false

        fun load() {
            if (loading) {
                return
            }
            loading = true
            // runOnUiThread runs the runnable at once when called on the UI thread, as from
            // showProfile or a tab callback, and posts it otherwise.
            activity.runOnUiThread(PostScrollRunnable(PostListScrollWrapper(activity)))
        }
    }

    var currentTab = 0
    /**
     * Filled from the mostLikedPosts result; stays null when that model is missing or is not a
     * UserMediaFeed.
     */
    var postList: UserMediaFeed? = null
    /**
     * Filled from the leastLikedPosts result, with the same null rule as postList.
     */
    var likedPostList: UserMediaFeed? = null
    /**
     * Created in showProfile; onPostsShown reads its items to decide whether the empty text shows.
     */
    var postListener: PostListListener? = null
    /**
     * Null until showProfile has run, so a tab selected before the data arrives only records
     * currentTab.
     */
    var pager: PostPager? = null

    /**
     * Set in the loader callback and read only after the callback has moved to the UI thread.
     */
    private var selfProfile: UserProfile? = null
    private var activeStories: ReelTray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_self_profile)

        findViewById<RecyclerView>(R.id.recycler_view_self_posts).layoutManager = LinearLayoutManager(this)
        findViewById<FrameLayout>(R.id.frame_layout_self_picture).setOnClickListener(SelfProfileClickListener(this))
        findViewById<TabLayout>(R.id.tab_layout_self_posts).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Stored before load is asked for, so the new position is in place when a replay
                // starts.
                currentTab = tab.position
                pager?.load()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        // The pk selects whose posts the backend sorts; without it, the signed-in user's.
        val userPk = (intent.extras?.get("self_user_pk") as? Long)?.toString()
        // Results are matched by identifier in the loop below, not by position. The two post keys
        // carry userPk, which is null when the extra is missing or is not a Long.
        val keys = listOf(
            DataRequests.key(InstagramResourceIdentifier.selfProfile, null),
            DataRequests.key(InstagramResourceIdentifier.selfViewerExistingReelMediaList, null),
            DataRequests.key(InstagramResourceIdentifier.mostLikedPosts, userPk),
            DataRequests.key(InstagramResourceIdentifier.leastLikedPosts, userPk)
        )
        ModelLoader.load(keys) { models ->
            for ((identifier, _, model) in models) {
                when (identifier) {
                    InstagramResourceIdentifier.selfProfile -> selfProfile = model as? UserProfile
                    InstagramResourceIdentifier.selfViewerExistingReelMediaList -> activeStories = model as? ReelTray
                    InstagramResourceIdentifier.mostLikedPosts -> postList = model as? UserMediaFeed
                    InstagramResourceIdentifier.leastLikedPosts -> likedPostList = model as? UserMediaFeed
                    else -> {
                    }
                }
            }
            // showProfile runs once, after the loop has stored every result it received, whichever
            // of them succeeded.
            runOnUiThread { showProfile() }
        }
    }

    private fun showProfile() {
        if (isDestroyed) {
            return
        }
        // Without a profile the header keeps its layout defaults, and the story ring, list and
        // pager are still set up.
        selfProfile?.let { profile ->
            Picasso.get().load(profile.profilePicUrl).into(findViewById<ImageView>(R.id.image_view_self_picture))
            findViewById<TextView>(R.id.text_view_self_username).text = profile.username
            findViewById<TextView>(R.id.text_view_self_full_name).text = profile.fullName
            findViewById<TextView>(R.id.text_view_self_counts).text = getString(
                R.string.self_profile_counts,
                CountFormatter.formatCount(profile.followerCount),
                CountFormatter.formatCount(profile.followingCount)
            )
        }
        // The ring shows only when the tray has at least one item; a null tray or empty items
        // clears the background.
        findViewById<FrameLayout>(R.id.frame_layout_self_picture).background =
            if (activeStories?.items.isNullOrEmpty()) null else getDrawable(R.drawable.image_brand_story_bg_1)

        val listener = PostListListener(activeStories?.items) { onPostsShown() }
        postListener = listener
        findViewById<RecyclerView>(R.id.recycler_view_self_posts).adapter = listener
        // Assigned before the first load: the replay clears pager.loading, and runs at once.
        pager = PostPager(this)
        pager?.load()
    }

    /** Ends a replay: the progress goes, and a tab without posts says so. */
    private fun onPostsShown() {
        findViewById<ProgressBar>(R.id.progress_bar_self_posts).visibility = View.GONE
        // A tab whose feed is null or empty shows the empty text once the progress bar has gone.
        findViewById<TextView>(R.id.text_view_self_posts_empty).visibility =
            if (postListener?.items.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        /** A tap on the own picture opens the active stories in the story viewer. */
        fun onSelfProfileClick(activity: UserSelfProfileActivity) {
            // A tray that is null because it was not loaded yet or failed to load, or one with no
            // items, makes the tap do nothing.
            val stories = activity.activeStories ?: return
            if (stories.items.isNotEmpty()) {
                // Passed as a ReelTray with start 0 and no reel id, so the viewer plays this tray
                // as one reel from its first item.
                UserStoriesActivity.start(activity, stories, 0)
            }
        }
    }
}
