/*
 * Drives the SDK's initialize through its listener and checks four things: the cool-off after a
 * failure, the fallback to a kept configuration, the replacement of an older controller, and the
 * lookups for placements and consent. The top-level helper turns the asynchronous listener into a
 * Boolean the tests can assert on. The tests share the SDK's global state, and the first test sets
 * lastFailureTime and the service's reachable flag in a fixed order to steer each attempt.
 */
package com.draratix.android.sdk.core

import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.network.DraraTixAdService
import com.draratix.android.sdk.placement.PlacementType
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Initializes the SDK and answers whether its listener was told of success. */
fun initializeDraraTix(consent: ConsentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN): Boolean {
    // A blocking queue hands the listener's answer, from whichever thread calls it, to the waiting
    // test thread.
    val result = LinkedBlockingQueue<Boolean>()
    DraraTix.initialize(RuntimeEnvironment.getApplication(), "distributor", "user", consent,
        object : DraraTixIf.DraraTixInitializationListener {
            override fun initializationComplete() { result.add(true) }
            override fun initializationFailed() { result.add(false) }
        })
    // poll gives null after 10 seconds with no answer, and !! then throws, so an initialize that
    // never answers fails the test instead of hanging it.
    return result.poll(10, TimeUnit.SECONDS)!!
}

@RunWith(RobolectricTestRunner::class)
class DraraTixTest {
    @Test
    fun initializeCoolsOffAfterAFailure() {
        val context = RuntimeEnvironment.getApplication()
        // A missing user or distributor id is rejected at once with IllegalStateException, before
        // any listener is involved.
        assertThrows(IllegalStateException::class.java) { DraraTix.initialize(context, "distributor", null, null) }
        assertThrows(IllegalStateException::class.java) { DraraTix.initialize(context, null, "user", null) }
        // Starting from -1 keeps the cool-off from holding back the first attempt, so that attempt
        // reaches the unreachable service and fails.
        DraraTix.lastFailureTime = -1L
        DraraTixAdService.reachable = false
        assertFalse(initializeDraraTix()) // no service and no earlier configuration
        DraraTixAdService.reachable = true
        assertFalse(initializeDraraTix()) // within the 15 s cool-off: no new attempt
        assertEquals(DraraTixState.NOT_INITIALIZED, DraraTix.getInitializationState())
        // Moving the failure time back by COOL_OFF_DELAY makes the cool-off look elapsed without
        // sleeping, so this attempt reaches the service, which is now reachable.
        DraraTix.lastFailureTime -= DraraTix.COOL_OFF_DELAY
        assertTrue(initializeDraraTix())
        DraraTixAdService.reachable = false
        assertTrue(initializeDraraTix()) // from the configuration kept by the last connect
        DraraTixAdService.reachable = true
        assertEquals(DraraTixState.INITIALIZED, DraraTix.getInitializationState())
        // The current controller is kept so it can be checked after the next initialize replaces
        // it.
        val first = DraraTix.draraTixController!!
        assertTrue(initializeDraraTix())
        assertFalse(first.isActive) // the controller a new initialize replaces is stopped
    }

    @Test
    fun placementsAndConsent() {
        // Set before initialize, so the configuration it loads carries exactly one placement,
        // bonus, of type REWARDED.
        DraraTixAdService.placements = mapOf("bonus" to "REWARDED")
        assertTrue(initializeDraraTix(ConsentStatus.CONSENT_GIVEN))
        assertEquals(ConsentStatus.CONSENT_GIVEN, DraraTix.getConsentStatus())

        // Only known placements are listed by getPlacements; an unknown name gives an INVALID
        // placement that keeps the name asked for, and null also gives INVALID instead of
        // throwing.
        assertEquals(setOf(DraraTix.getPlacement("bonus")), DraraTix.getPlacements())
        assertEquals(PlacementType.REWARDED, DraraTix.getPlacement("bonus").placementType)
        val unknown = DraraTix.getPlacement("nope")
        assertEquals(PlacementType.INVALID, unknown.placementType)
        assertEquals("nope", unknown.placementName)
        assertEquals(PlacementType.INVALID, DraraTix.getPlacement(null).placementType)
    }
}
