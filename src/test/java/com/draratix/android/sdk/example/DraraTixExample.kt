/*
 * Shows the host app's calls in order: initialize with a listener, wait for either answer, then
 * read the state and placements, set consent and clear the cache. The latch counts down on success
 * and on failure alike, so the wait ends either way, and the assertions at the end tell which case
 * happened.
 */
package com.draratix.android.sdk.example

import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixIf
import com.draratix.android.sdk.core.DraraTixState
import com.draratix.android.sdk.network.DraraTixAdService
import com.draratix.android.sdk.placement.PlacementType
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What a host app writes to use the DraraTix SDK (README "Ad SDK"); the first line configures the ad service stand-in. */
@RunWith(RobolectricTestRunner::class)
class DraraTixExample {
    @Test
    fun example() {
        DraraTixAdService.placements = mapOf("level_end" to "INTERSTITIAL")

        val done = CountDownLatch(1)
        DraraTix.initialize(RuntimeEnvironment.getApplication(), "my-distributor-id", "my-user-id",
            object : DraraTixIf.DraraTixInitializationListener {
                override fun initializationComplete() = done.countDown()
                override fun initializationFailed() = done.countDown()
            })
        // await returns after 10 seconds even without an answer; the state assertion below then
        // fails instead of the test hanging.
        done.await(10, TimeUnit.SECONDS)
        val state = DraraTix.getInitializationState()      // INITIALIZED
        val placement = DraraTix.getPlacement("level_end") // an unknown name gives an INVALID placement
        val placements = DraraTix.getPlacements()
        DraraTix.setConsentStatus(ConsentStatus.CONSENT_GIVEN)
        DraraTix.clearCache()

        assertEquals(DraraTixState.INITIALIZED, state)
        assertEquals(PlacementType.INTERSTITIAL, placement.placementType)
        // getPlacements holds only the one configured placement, and it equals the placement
        // looked up by name.
        assertEquals(setOf(placement), placements)
    }
}
