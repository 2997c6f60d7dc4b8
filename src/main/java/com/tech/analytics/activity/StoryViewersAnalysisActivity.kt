/*
 * The screen's title is chosen from the type extra. The recent view analysis is then loaded once
 * and handed, on the UI thread, to StoryViewersUpdater with a flag telling whether it came back.
 * The type, the loaded analysis and the adapter are public fields kept on the screen.
 */
package com.tech.analytics.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import app.profile.ui.ViewersAdapter
import app.ui.callbacks.StoryViewersActivityHolder
import app.ui.callbacks.StoryViewersUpdater
import com.tech.analytics.R
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.ReelMediaRecentViewAnalysisList
import kotlin.jvm.internal.Ref

/**
 * One list of the recent story view analysis: the story viewers, the viewers who replied, the
 * profile viewers or the viewers in detail (blockers among them), chosen by the type it is started
 * with. StoryViewersUpdater fills the list once the analysis has loaded, or closes the screen with
 * a toast when it could not be loaded.
 */
class StoryViewersAnalysisActivity : BaseActivity() {

    var selectedType: Int? = null
    var analysis: ReelMediaRecentViewAnalysisList? = null
    var viewersAdapter: ViewersAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story_viewers_analysis)
        // Without the extra, the screen opens as the story viewers list, type 0.
        val type = intent.getIntExtra(EXTRA_TYPE, storyViewersType())
        selectedType = type
        findViewById<TextView>(R.id.text_view_title).setText(
            when (type) {
                replyViewersType() -> R.string.reply_viewers_title
                profileViewersType() -> R.string.profile_viewers_title
                blockerViewersType() -> R.string.blocker_viewers_title
                else -> R.string.story_viewers_title
            }
        )
        findViewById<ImageButton>(R.id.button_back).setOnClickListener { finish() }

        ModelLoader.load(listOf(InstagramResourceIdentifier.recentViewAnalysis)) { results ->
            analysis = results.firstOrNull()?.third as? ReelMediaRecentViewAnalysisList
            // A cached or missing answer is no analysis: the screen closes with a toast.
            val errorOccurred = Ref.BooleanRef()
            errorOccurred.element = analysis == null
            // The updater runs on the UI thread, after analysis has been set.
            runOnUiThread(StoryViewersUpdater(StoryViewersActivityHolder(this), errorOccurred))
        }
    }

    companion object {
        private const val EXTRA_TYPE = "viewers_type"

        /**
         * Fixed values 0 to 3, matched in onCreate and passed to start.
         */
        fun storyViewersType(): Int = 0
        fun replyViewersType(): Int = 1
        fun profileViewersType(): Int = 2
        fun blockerViewersType(): Int = 3

        /** Opens the list of [type], one of the four type values above. */
        fun start(context: Context, type: Int) {
            val intent = Intent(context, StoryViewersAnalysisActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            context.startActivity(intent)
        }
    }
}
