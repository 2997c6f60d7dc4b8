package app.analytics.incognito

import app.analytics.model.InstagramDataModel

class AnalysisListLambda(val fragment: UserProfileTabFragment) : (List<Triple<String, *, InstagramDataModel>>) -> Unit {
    override fun invoke(models: List<Triple<String, *, InstagramDataModel>>) {
        // A detached fragment gets no models. With duplicate identifiers the last model wins,
        // because its key overwrites the earlier one.
        if (!fragment.isDetached) {
            val modelMap = HashMap<String, InstagramDataModel>()
            models.forEach {
                UserProfileTabFragment.getTag()
                val message = "identifier: ${it.first} params: ${it.second} model: ${it.third}"
                modelMap[it.first] = it.third
            }
            fragment.applyModels(modelMap)
        }
    }
}
