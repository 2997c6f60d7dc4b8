/*
 * Each model arrives with the identifier and param it was requested for, so one listener can serve
 * several identifiers.
 */
package com.tech.analytics.managers

import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier

/**
 * Gets each model that DataModelManager hands out for a subscribed identifier.
 */
interface UpdatedModelListener {
    fun modelUpdated(resourceId: InstagramResourceIdentifier, param: String?, model: InstagramDataModel)
}
