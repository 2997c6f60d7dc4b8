/*
 * Runs one refresh as a set of per-key loads that share a single counter. Each key is loaded
 * separately, and every callback does three things: it hands the models to DataModelManager, bumps
 * the counter, and posts the new percent. The callback that completes the count runs the end step.
 * The shared progressAnimator is reset before anything is posted, so each refresh's progress
 * starts from zero.
 */
package com.tech.analytics.managers

import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.DataRequests
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.ProgressUpdate
import com.tech.analytics.models.RefreshScope
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reloads the models of a scope from the backend and hands each one to DataModelManager. It posts
 * sticky RefreshDidStartNotification, a RefreshProgressUpdateNotification after each model
 * (percent of the scope loaded) and RefreshDidEndNotification, which takes the start back so
 * that a screen registering later doesn't take the ended refresh as running; progressAnimator
 * turns the progress steps into ProgressChangedNotification events.
 */
object RefreshManager {
    /** Seconds the progress takes to move to the next step. */
    private const val STEP_DURATION = 1.0

    /**
     * There is one animator for all refreshes. onProgress forwards each animated value as a Float
     * event. onFinish sets currentValue to targetValue so the next step starts where this one was
     * meant to end. Setting the property to null turns off both the reset in refresh and the
     * progress events.
     */
    var progressAnimator: ProgressAnimator? = ProgressAnimator().apply {
        listener = object : ProgressAnimator.Listener {
            override fun onProgress(value: Double) {
                EventBus.getDefault().post(ProgressChangedNotification(value.toFloat()))
            }

            override fun onFinish() {
                currentValue = targetValue
            }
        }
    }

    fun refresh(request: RefreshRequest) {
        // Every identifier of the scope becomes a key with a null param, and no completion is
        // given. For example, reelsTray gives the single key (reelsTray, null), so that refresh
        // ends after one callback.
        refresh(identifiersOf(request.scope).map { DataRequests.key(it, null) }, null)
    }

    /** Reloads these keys; completion, when given, runs after the last model has been handed out. */
    fun refresh(keys: List<DataRequests.Key>, completion: (() -> Unit)?) {
        // This stops any animation left from a previous refresh and zeroes all three values, so
        // the first progress step of this refresh animates up from 0.
        progressAnimator?.apply {
            stopTimer()
            startValue = 0.0
            currentValue = 0.0
            targetValue = 0.0
        }
        // The exact instance is kept because removeStickyEvent(Object) removes the sticky event
        // only while it is still this one. A newer refresh's start event is therefore not taken
        // back by this refresh's end.
        val started = RefreshDidStartNotification()
        EventBus.getDefault().postSticky(started)
        // The order matters: the start is removed before the end is posted, and completion runs
        // last, after the end event is already out.
        val end = {
            EventBus.getDefault().removeStickyEvent(started)
            EventBus.getDefault().postSticky(RefreshDidEndNotification())
            completion?.invoke()
        }
        // With no keys, no load callback would ever fire, so without this the refresh would never
        // end.
        if (keys.isEmpty()) {
            end()
            return
        }
        // All callbacks share this counter. incrementAndGet gives each callback a distinct count,
        // so exactly one callback reaches keys.size.
        val loaded = AtomicInteger(0)
        for (key in keys) {
            ModelLoader.load(listOf(key)) { models ->
                for ((identifier, param, model) in models) {
                    DataModelManager.modelUpdated(identifier, param, model)
                }
                val count = loaded.incrementAndGet()
                // The percent is computed in Double because 100.0 comes first. For example, with
                // 19 keys the 5th callback gives 100.0 * 5 / 19 ≈ 26.3.
                val percent = 100.0 * count / keys.size
                EventBus.getDefault().postSticky(RefreshProgressUpdateNotification(ProgressUpdate(ProgressUpdate.Ease.easeOut, percent, STEP_DURATION)))
                if (count == keys.size) end()
            }
        }
    }

    /**
     * The when covers every RefreshScope without an else, so a new scope fails to compile until it
     * gets a list here. The selfProfile scope gives 19 loads. selfProfile appears in both the
     * selfProfile and selfReels lists.
     */
    private fun identifiersOf(scope: RefreshScope): List<InstagramResourceIdentifier> = when (scope) {
        RefreshScope.selfProfile -> listOf(
            InstagramResourceIdentifier.usersNotFollowedBySelfBack,
            InstagramResourceIdentifier.usersNotFollowingSelfBack,
            InstagramResourceIdentifier.lostFollowers,
            InstagramResourceIdentifier.gainedFollowers,
            InstagramResourceIdentifier.recentReelMediaViewList,
            InstagramResourceIdentifier.recentViewAnalysis,
            InstagramResourceIdentifier.blockers,
            InstagramResourceIdentifier.profileViewers,
            InstagramResourceIdentifier.selfProfile,
            InstagramResourceIdentifier.activeReelData,
            InstagramResourceIdentifier.selfViewerExistingReelMediaList,
            InstagramResourceIdentifier.likersMost,
            InstagramResourceIdentifier.likersLeast,
            InstagramResourceIdentifier.nonFollowedLikes,
            InstagramResourceIdentifier.nonFollowerLikes,
            InstagramResourceIdentifier.likeAndCommentDeleters,
            InstagramResourceIdentifier.deletedTaggedPosts,
            InstagramResourceIdentifier.mostLikedPosts,
            InstagramResourceIdentifier.leastLikedPosts
        )
        RefreshScope.selfReels -> listOf(
            InstagramResourceIdentifier.selfReelMediaLists,
            InstagramResourceIdentifier.selfProfile,
            InstagramResourceIdentifier.reelMediaViewerAnalysis
        )
        RefreshScope.reelsTray -> listOf(InstagramResourceIdentifier.reelsTray)
        RefreshScope.superFollow -> listOf(
            InstagramResourceIdentifier.closestFriendsInfo,
            InstagramResourceIdentifier.superFollowPreviewEventList,
            InstagramResourceIdentifier.superFollowEventList
        )
    }
}
