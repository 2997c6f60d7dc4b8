/*
 * Shows another user's profile. onCreate loads five parts keyed by the pk in the intent and stores
 * each in a field by identifier. It works out whether the account is private and unreadable, then
 * on the UI thread runs UserProfileRefreshTask and showAccountState. The fields are public and the
 * screen itself is handed to UserProfileHost. showAccountState then adds either the
 * private-account message or one row per detailed analysis with its status.
 */
package com.tech.analytics.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.profile.ui.ProfileLogClickListener
import app.profile.ui.UserViewHolder
import app.ui.callbacks.UserDetailedAnalysisItem
import app.ui.callbacks.UserProfileHost
import app.ui.callbacks.UserProfileRefreshTask
import com.tech.analytics.R
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.DataRequests
import com.tech.analytics.models.DetailedAnalysisSettings
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.Reel
import com.tech.analytics.models.UserMediaFeed
import com.tech.analytics.models.UserProfile
import com.tech.analytics.models.UserStatistics

/**
 * Another user's profile (extra "user_pk"): the user, the story ring, the engagement figures, the
 * three detailed analyses and the posts sorted by likes. Everything is loaded for the pk and then
 * shown by UserProfileRefreshTask.
 */
class UserProfileActivity : BaseActivity() {

    /**
     * True until every loaded part is stored. It is set false before the UI-thread work starts.
     */
    var isLoading = true
    var user: UserProfile? = null
    var storyReel: Reel? = null
    var isPrivateAccount = false
    var mostLikedPosts: UserMediaFeed? = null
    var statistics: UserStatistics? = null
    /**
     * Read only by showAccountState. Null means the rows are not shown.
     */
    private var detailedAnalysisSettings: DetailedAnalysisSettings? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        // A missing extra gives 0, so the parts are requested for "0".
        val userPk = intent.getLongExtra("user_pk", 0).toString()
        // All five parts use the same pk, so each result is matched by its identifier alone.
        val keys = listOf(
            DataRequests.key(InstagramResourceIdentifier.fullProfile, userPk),
            DataRequests.key(InstagramResourceIdentifier.userReel, userPk),
            DataRequests.key(InstagramResourceIdentifier.mostLikedPosts, userPk),
            DataRequests.key(InstagramResourceIdentifier.userStatistics, userPk),
            DataRequests.key(InstagramResourceIdentifier.detailedAnalysisSettings, userPk)
        )
        ModelLoader.load(keys) { models ->
            // A part that failed comes back as a cached model of another class and stays null.
            for ((identifier, _, model) in models) {
                // Unlisted identifiers are ignored.
                when (identifier) {
                    InstagramResourceIdentifier.fullProfile -> user = model as? UserProfile
                    InstagramResourceIdentifier.userReel -> storyReel = model as? Reel
                    InstagramResourceIdentifier.mostLikedPosts -> mostLikedPosts = model as? UserMediaFeed
                    InstagramResourceIdentifier.userStatistics -> statistics = model as? UserStatistics
                    InstagramResourceIdentifier.detailedAnalysisSettings ->
                        detailedAnalysisSettings = model as? DetailedAnalysisSettings
                    else -> {
                    }
                }
            }
            // A private account whose posts came back is one the user follows.
            isPrivateAccount = user?.isPrivate == true && mostLikedPosts?.mediaItems == null
            isLoading = false
            // The refresh and the rows touch views, so they run on the UI thread and only while
            // the screen exists.
            runOnUiThread {
                if (!isDestroyed) {
                    UserProfileRefreshTask(UserProfileHost(this)).run()
                    showAccountState()
                }
            }
        }
    }

    /**
     * A private account whose posts can't be read shows why they are missing; any other account
     * with its analysis settings loaded gets the three detailed-analysis rows.
     */
    private fun showAccountState() {
        // Nothing is shown while the screen is closing.
        if (isFinishing) {
            return
        }
        // A private account gets only the message and no analysis rows.
        if (isPrivateAccount) {
            findViewById<TextView>(R.id.text_view_reason).text = getString(R.string.this_account_is_private)
            findViewById<LinearLayout>(R.id.linear_layout_empty_list).visibility = View.VISIBLE
            return
        }
        // With no settings or no profile there are no rows.
        val settings = detailedAnalysisSettings ?: return
        val currentUser = user ?: return
        val container = findViewById<LinearLayout>(R.id.linear_layout_detailed_analysis)
        // The container is cleared first, so calling this again does not add the rows twice.
        container.removeAllViews()
        val rows = listOf(
            Pair(R.string.detailed_analysis_first, settings.statusFirst),
            Pair(R.string.detailed_analysis_second, settings.statusSecond),
            Pair(R.string.detailed_analysis_third, settings.statusThird)
        )
        // The row position 0, 1 or 2 goes into each item in the order of the three descriptions.
        rows.forEachIndexed { position, (descRes, status) ->
            val row = LayoutInflater.from(this).inflate(R.layout.list_item_detailed_analysis, container, false)
            val item = UserDetailedAnalysisItem(
                getString(descRes),
                currentUser.pk.toString(),
                currentUser.username ?: "",
                settings,
                position
            )
            row.findViewById<TextView>(R.id.text_view_detail_desc).text = item.detailDesc
            // Only locked and no-data get a label. Any other status leaves the status text empty.
            row.findViewById<TextView>(R.id.text_view_detail_status).text = when (status) {
                DetailedAnalysisSettings.AvailabilityStatus.locked -> getString(R.string.detailed_analysis_locked)
                DetailedAnalysisSettings.AvailabilityStatus.noData -> getString(R.string.detailed_analysis_no_data)
                else -> ""
            }
            // The click listener gets the row's holder and its item.
            row.setOnClickListener(ProfileLogClickListener(UserViewHolder(row), item))
            container.addView(row)
        }
    }
}
