/*
 * Jobs receive only a callback key inside a holder and look the callback up in these app-wide
 * maps. The status request and the refresh start their work directly.
 */
package app.analytics.data

import com.tech.analytics.api.ApiError
import app.analytics.attribution.model.FollowResponse
import app.models.UserSettings
import com.tech.analytics.managers.RefreshManager
import com.tech.analytics.models.DataRequests
import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier

/**
 * Entry point of the backend jobs: the one-shot callbacks of the follow, identifier and logout
 * jobs (by callback key), the status request and the data refresh.
 */
class DataManager private constructor() {
    /**
     * Values are nullable, so a key can be present with no callback.
     */
    val followCallbacks = HashMap<String, ((FollowResponse?, ApiError?) -> Unit)?>()
    val identifierCallbacks = HashMap<String, ((List<Triple<InstagramResourceIdentifier, String?, InstagramDataModel>>) -> Unit)?>()
    val logoutCallbacks = HashMap<String, ((Boolean) -> Unit)?>()

    /** Loads the account/subscription status (UserSettings) from the backend. */
    fun requestStatus(callback: (UserSettings?, ApiError?) -> Unit) {
        // The job gets the callback wrapped in a holder and answers through it.
        GetStatusJob(GetStatusHolder(callback)).execute()
    }

    /**
     * Reloads the identifiers of request.data (each with its params) and hands the models to the
     * subscribed listeners; completion runs when the refresh has ended.
     */
    fun refresh(request: ReasonedRequest, completion: (() -> Unit)?) {
        val data = request.data
        // Every identifier is paired with the same request params; with no data an empty key list
        // is refreshed, and completion is still passed on.
        RefreshManager.refresh(data?.identifiers?.map { DataRequests.key(it, data.params) } ?: emptyList(), completion)
    }

    companion object {
        val instance = DataManager()
    }
}
