/*
 * Callback that maps each triple's first element to its third and hands the map to
 * configureModels, skipping the work once the fragment is detached.
 */
package app.analytics.incognito

import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier

class AnalysisListLambda(val fragment: UserProfileTabFragment) : (List<Triple<InstagramResourceIdentifier, *, InstagramDataModel>>) -> Unit {
    override fun invoke(models: List<Triple<InstagramResourceIdentifier, *, InstagramDataModel>>) {
        if (!fragment.isDetached) {
            val modelMap = HashMap<InstagramResourceIdentifier, InstagramDataModel>()
            models.forEach {
                // Duplicate keys keep the last triple's value; the middle element is dropped.
                modelMap[it.first] = it.third
            }
            fragment.configureModels(modelMap)
        }
    }
}
