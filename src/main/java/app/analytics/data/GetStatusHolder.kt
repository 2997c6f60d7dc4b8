package app.analytics.data

import com.tech.analytics.api.ApiError
import app.models.UserSettings

/**
 * Callback of a GetStatusJob.
 */
class GetStatusHolder(val callback: (UserSettings?, ApiError?) -> Unit)
