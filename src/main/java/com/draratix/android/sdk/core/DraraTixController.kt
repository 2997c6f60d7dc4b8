/*
 * Runs one SDK session for a distributor and user. connect sets INITIALIZING, opens the disk cache
 * once through start, and asks the ad service for its configuration. applyConfiguration turns that
 * configuration into the placement set and shared JS version held in services. A fresh answer is
 * also journaled, and a later connect falls back to it when the service cannot be reached. stop
 * cancels the session's scope and closes the cache.
 */
package com.draratix.android.sdk.core

import android.content.Context
import app.webcache.InternalStorageCacheSerializer
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.cache.DiskCache
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.consent.ConsentStore
import com.draratix.android.sdk.network.DraraTixAdService
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementImpl
import com.draratix.android.sdk.placement.PlacementOptions
import com.draratix.android.sdk.placement.PlacementStore
import com.draratix.android.sdk.placement.PlacementType
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One SDK session for a distributor and user: it connects to the ad service, keeps the
 * configuration the service gives (placements, shared JS version) and owns the session's
 * [services]. Its own work runs in its scope.
 */
class DraraTixController(
    private val context: Context,
    val distributorId: String,
    val userId: String,
    consentStatus: ConsentStatus
) : CoroutineScope {

    /**
     * SupervisorJob keeps one failed child from cancelling the rest; stop cancels the whole scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    @Volatile
    var state: DraraTixState = DraraTixState.NOT_INITIALIZED
        private set

    private val clientErrorController = ClientErrorController(distributorId)

    val services = DraraTixServices(
        placementStore = PlacementStore(),
        consentStore = ConsentStore(consentStatus),
        diskCache = DiskCache(context, clientErrorController),
        sdkInfo = SdkInfo()
    )

    // The service's answer to the last successful connect.
    private val configurationJournal =
        InternalStorageCacheSerializer(CONFIGURATION_JOURNAL, clientErrorController)

    /**
     * Serialises start. started turns true only after initialize returns, so a start whose
     * initialize throws leaves it false, and the next start tries again.
     */
    private val startMutex = Mutex()
    private var started = false

    /**
     * Opens the session's disk cache. Later calls do nothing.
     */
    suspend fun start() {
        startMutex.withLock {
            if (!started) {
                services.diskCache.initialize()
                started = true
            }
        }
    }

    /**
     * Ends the session: its own work is cancelled and its disk cache closed.
     */
    fun stop() {
        cancel()
        services.diskCache.close()
    }

    /**
     * Connects to the ad service and takes the configuration it answers: [InitResult.Success].
     * When the service cannot be reached, the configuration of an earlier successful connect is
     * taken instead, [cachedConfiguration] if given, else the one kept in storage:
     * [InitResult.Cached]; with none, [InitResult.Failure].
     */
    suspend fun connect(cachedConfiguration: JSONObject?): InitResult {
        state = DraraTixState.INITIALIZING
        // Safe to call on every connect; start initializes the disk cache only the first time.
        start()
        val answer = try {
            withContext(Dispatchers.IO) {
                // The consent is sent by its enum name, for example CONSENT_GIVEN. Only an
                // IOException leads to the fallback below.
                JSONObject(
                    DraraTixAdService.initialize(distributorId, userId, services.consentStore.status.name)
                )
            }
        } catch (e: IOException) {
            DraraTixLog.e("Unable to connect to the ad service", e)
            null
        }
        if (answer != null) {
            applyConfiguration(answer)
            // applyConfiguration throws when placements or a placement name is missing, so only an
            // answer that applied gets journaled.
            configurationJournal.writeCacheJournalToStorage(context, answer.toString())
            state = DraraTixState.INITIALIZED
            return InitResult.Success(this)
        }
        // A given cachedConfiguration wins outright: if it lacks placements, the stored journal is
        // not tried and the result is Failure.
        val cached = cachedConfiguration ?: configurationJournal.loadCacheJournal(context)
        if (cached.has(KEY_PLACEMENTS)) {
            applyConfiguration(cached)
            state = DraraTixState.INITIALIZED
            return InitResult.Cached
        }
        state = DraraTixState.NOT_INITIALIZED
        return InitResult.Failure
    }

    fun findPlacement(name: String): Placement? = services.placementStore.findPlacement(name)

    /**
     * A failed clear is only logged; by then the offers and their journal are already dropped.
     */
    suspend fun runClearCache() {
        if (!services.diskCache.clear()) {
            DraraTixLog.e("Unable to clear the disk cache")
        }
    }

    /**
     * Replaces the placement set as a whole. For example,
     * {"placements":[{"name":"home","type":"BANNER"},{"name":"end","type":"VIDEO"}],"sharedJSVersion":3}
     * gives home as BANNER, end as INVALID because no type has that name, and version 3. A missing
     * type also becomes INVALID, and without sharedJSVersion the version becomes null.
     */
    private fun applyConfiguration(configuration: JSONObject) {
        val placements = configuration.getJSONArray(KEY_PLACEMENTS)
        services.placementStore.replacePlacements(
            (0 until placements.length()).map { i ->
                val placement = placements.getJSONObject(i)
                val typeName = placement.optString(KEY_TYPE)
                // Each placement gets its own PlacementOptions, which compares by identity. So two
                // entries with the same name and type stay separate in the set, and findPlacement
                // returns the first.
                PlacementImpl(
                    options = PlacementOptions(),
                    placementType = PlacementType.values().firstOrNull { it.name == typeName }
                        ?: PlacementType.INVALID,
                    placementName = placement.getString(KEY_NAME)
                )
            }.toSet()
        )
        services.sdkInfo.sharedJSVersion =
            if (configuration.has(KEY_SHARED_JS_VERSION)) configuration.getInt(KEY_SHARED_JS_VERSION) else null
    }

    sealed class InitResult {
        object Failure : InitResult()

        /** Connected from an earlier configuration; the controller that connected is kept. */
        object Cached : InitResult()

        class Success(val controller: DraraTixController) : InitResult()
    }

    private companion object {
        const val CONFIGURATION_JOURNAL = "draratix_configuration_journal"
        const val KEY_PLACEMENTS = "placements"
        const val KEY_NAME = "name"
        const val KEY_TYPE = "type"
        const val KEY_SHARED_JS_VERSION = "sharedJSVersion"
    }
}
