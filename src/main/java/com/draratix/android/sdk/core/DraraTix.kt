/*
 * Holds the process-wide SDK entry point: it checks the initialization input, builds a controller
 * through a replaceable factory on a background coroutine, and keeps that controller as the source
 * for state, placements, consent and cache queries. Each initialize call cancels earlier attempts
 * that are still running, stops the previous controller, then connects the new one and reports the
 * result to the listener. After a failed connection the controller is dropped, and new attempts
 * are refused for a cool-off window. Every query returns a default value when no controller is
 * held.
 */
package com.draratix.android.sdk.core

import android.content.Context
import androidx.annotation.Keep
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementImpl
import com.draratix.android.sdk.placement.PlacementOptions
import com.draratix.android.sdk.placement.PlacementType
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.web.cache.WebCacheInitializer
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
object DraraTix : DraraTixIf {

    /**
     * Null before the first successful connection and after any failed one, so every reader below
     * needs a fallback.
     */
    internal var draraTixController: DraraTixController? = null
    /**
     * A variable so that another factory can be put in place before initialize is called.
     */
    internal var factory: DraraTixControllerFactory = DefaultDraraTixControllerFactory()
    internal var initializationListener: DraraTixIf.DraraTixInitializationListener? = null

    /**
     * Parent of every initialization coroutine, so cancelChildren can abort pending attempts while
     * leaving the scope usable for later launches.
     */
    internal val job: CompletableJob = Job()
    internal val scope = CoroutineScope(Dispatchers.Default + job)

    internal const val COOL_OFF_DELAY = 15000L
    internal const val COOL_OFF_RESPONSE_DELAY = 1000L
    /**
     * Stays -1 until a connection fails, which keeps isInCooloffPeriod false from the start.
     */
    internal var lastFailureTime = -1L

    /**
     * See [DraraTixIf.initialize]
     */
    override fun initialize(
        context: Context,
        distributorId: String?,
        userId: String?,
        consentStatus: ConsentStatus,
        listener: DraraTixIf.DraraTixInitializationListener?
    ) {
        WebCacheInitializer.ensureSetup()
        // Both checks throw IllegalStateException on the calling thread, before anything is
        // launched or cancelled.
        checkNotNull(userId) { "userId must be non-null." }
        checkNotNull(distributorId) { "distributorId must be non-null." }
        // Cancels an earlier attempt that has not finished yet, so two connections do not race to
        // set the controller and listener.
        job.cancelChildren()
        scope.launch {
            DraraTixLog.setup(context)
            initializationListener = listener
            // The controller about to be replaced ends its work and closes its cache.
            draraTixController?.stop()

            initializeHyprController(context, distributorId, userId, consentStatus)
        }
    }

    private suspend fun initializeHyprController(
        context: Context,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus
    ) {
        withContext(Dispatchers.Default) {
            // Example: a failure at t=100000 blocks a call at t=110000 (10000 < 15000), but a call
            // at t=115000 gets through, because 15000 is not less than COOL_OFF_DELAY.
            if (!isInCooloffPeriod()) {
                // The field is set before connect, so getInitializationState reads this
                // controller's state while the connection is in progress.
                draraTixController = factory.createController(
                    context.applicationContext,
                    distributorId,
                    userId,
                    consentStatus
                )
                // The local keeps the created instance so that the Cached branch can put it back
                // as the held controller.
                val controller = draraTixController
                controller?.connect(null)
                    ?.also {
                        when (it) {
                            is DraraTixController.InitResult.Failure -> {
                                draraTixController = null
                                // Starts the cool-off before the listener hears of the failure:
                                // calls within the next 15000 ms fail without connecting.
                                lastFailureTime = System.currentTimeMillis()
                                initializationListener?.initializationFailed()
                            }
                            is DraraTixController.InitResult.Cached -> {
                                draraTixController = controller
                                lastFailureTime = -1L
                                initializationListener?.initializationComplete()
                            }
                            is DraraTixController.InitResult.Success -> {
                                // Success carries its own controller, which replaces the one the
                                // factory created.
                                draraTixController = it.controller
                                lastFailureTime = -1L
                                initializationListener?.initializationComplete()
                            }
                        }
                    }
            } else {
                // No controller is created during cool-off; failure is reported only after this
                // one-second wait.
                delay(COOL_OFF_RESPONSE_DELAY)
                DraraTixLog.i("DraraTix Initialization Failed recently, please wait before trying again.")
                initializationListener?.initializationFailed()
            }
        }
    }

    override fun getInitializationState(): DraraTixState {
        // Reports NOT_INITIALIZED after a failure as well, since that path clears the controller.
        return draraTixController?.state ?: DraraTixState.NOT_INITIALIZED
    }

    /**
     * See [DraraTixIf.initialize]
     */
    override fun initialize(
        context: Context,
        distributorId: String?,
        userId: String?,
        listener: DraraTixIf.DraraTixInitializationListener?
    ) {
        // Same as the full overload, with consent set to unknown.
        initialize(
            context,
            distributorId,
            userId,
            ConsentStatus.CONSENT_STATUS_UNKNOWN,
            listener
        )
    }

    /**
     * See [DraraTixIf.getPlacement]
     */
    override fun getPlacement(placementName: String?): Placement {
        // Never returns null: a null name, a missing controller or an unknown placement all give
        // an INVALID placement with default options.
        return (placementName ?.run { draraTixController?.findPlacement(placementName) })
            ?: PlacementImpl(
                options = PlacementOptions(),
                placementType = PlacementType.INVALID,
                placementName = placementName
            )
    }

    /**
     * See [DraraTixIf.getPlacements]
     */
    override fun getPlacements(): Set<Placement> {
        return draraTixController?.services?.placementStore?.getPlacements() ?: emptySet()
    }

    /**
     * See [DraraTixIf.setConsentStatus]
     */
    override fun setConsentStatus(consentStatus: ConsentStatus) {
        // Does nothing before initialization; the status is not stored for a controller created
        // later.
        draraTixController?.services?.consentStore?.status = consentStatus
    }

    internal fun getConsentStatus(): ConsentStatus {
        return draraTixController?.services?.consentStore?.status ?: ConsentStatus.CONSENT_STATUS_UNKNOWN
    }

    internal fun clearCache() {
        // Runs on the IO dispatcher through the controller itself; does nothing when no controller
        // is held.
        draraTixController?.let { controller ->
            controller.launch(Dispatchers.IO) {
                controller.runClearCache()
            }
        }
    }

    internal fun getOfferCacheMap(): Map<String, AdCacheEntity> {
        // Empty when there is no controller, no services or no disk cache.
        return draraTixController?.services?.diskCache?.getOfferCache() ?: emptyMap()
    }

    internal suspend fun getAssetCacheEntity(mediaAssetURL: String): AssetCacheEntity? {
        return draraTixController?.services?.diskCache?.getAsset(mediaAssetURL)
    }

    internal fun getSharedJSVersion(): Int? {
        return draraTixController?.services?.sdkInfo?.sharedJSVersion
    }

    // New attempts are refused for COOL_OFF_DELAY ms after a failed initialization.
    internal fun isInCooloffPeriod() = System.currentTimeMillis() - lastFailureTime < COOL_OFF_DELAY
}
