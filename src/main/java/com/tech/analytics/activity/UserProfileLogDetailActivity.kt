/*
 * Shows one detailed analysis between the user and another account. The analysis number, pk and
 * availability come from the intent. onCreate sets the title from the analysis number, and shows a
 * message instead of loading unless the analysis is available and a pk was given. Otherwise it
 * loads the feed keyed by pk and analysis number. showFeed closes on a failed load, shows the
 * no-data message for an empty feed, or lays out the posts in a three-column grid.
 */
package com.tech.analytics.activity

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.adapter.UserMediaAdapter
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.DataRequests
import com.tech.analytics.models.DetailedAnalysisSettings
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.UserMediaFeed

/**
 * One detailed analysis between the signed-in user and another user (extras "ui_enum", "user_pk"
 * and the analysis' "availability_status_raw_value"): the posts of that analysis in a grid, or
 * why it cannot be shown.
 */
class UserProfileLogDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile_log_detail)

        // A missing extra gives 0, which matches no analysis, so the title is empty.
        val uiEnum = intent.getIntExtra("ui_enum", 0)
        val userPk = intent.getStringExtra("user_pk")
        val status = DetailedAnalysisSettings.AvailabilityStatus.from(intent.getStringExtra("availability_status_raw_value"))

        findViewById<TextView>(R.id.text_view_log_detail_title).text = when (uiEnum) {
            firstUiEnum -> getString(R.string.detailed_analysis_first)
            secondUiEnum -> getString(R.string.detailed_analysis_second)
            thirdUiEnum -> getString(R.string.detailed_analysis_third)
            else -> ""
        }

        // Only an available analysis is loaded; a locked or empty one says so instead.
        if (status != DetailedAnalysisSettings.AvailabilityStatus.available || userPk == null) {
            showMessage(
                if (status == DetailedAnalysisSettings.AvailabilityStatus.locked) R.string.detailed_analysis_locked
                else R.string.detailed_analysis_no_data
            )
            return
        }

        findViewById<ProgressBar>(R.id.progress_bar_log_detail).visibility = View.VISIBLE
        // The key combines pk and analysis number, e.g. "123:2" for pk 123 and the second
        // analysis.
        val key = DataRequests.key(InstagramResourceIdentifier.userLogDetail, "$userPk:$uiEnum")
        ModelLoader.load(listOf(key)) { models ->
            val feed = models.firstOrNull()?.third as? UserMediaFeed
            runOnUiThread { showFeed(feed) }
        }
    }

    private fun showFeed(feed: UserMediaFeed?) {
        // The load can finish after the screen is gone.
        if (isDestroyed) {
            return
        }
        findViewById<ProgressBar>(R.id.progress_bar_log_detail).visibility = View.GONE
        // A failed load closes the screen with a toast.
        if (feed == null) {
            Utilities.showToast(this, R.string.failed_to_load_data, Toast.LENGTH_SHORT)
            finish()
            return
        }
        val posts = feed.mediaItems
        // A loaded but empty or null feed keeps the screen open with the no-data message.
        if (posts.isNullOrEmpty()) {
            showMessage(R.string.detailed_analysis_no_data)
            return
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_log_detail)
        // Three posts per grid row.
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = UserMediaAdapter(posts)
    }

    /**
     * Shared by the not-available path in onCreate and the empty-feed path in showFeed.
     */
    private fun showMessage(resId: Int) {
        findViewById<TextView>(R.id.text_view_log_detail_message).apply {
            setText(resId)
            visibility = View.VISIBLE
        }
    }

    companion object {
        /** The analyses, in the order of the profile's rows: posts of mine the user liked... */
        const val firstUiEnum = 1
        /** ...posts of mine the user commented on... */
        const val secondUiEnum = 2
        /** ...and the user's posts I liked. */
        const val thirdUiEnum = 3
    }
}
