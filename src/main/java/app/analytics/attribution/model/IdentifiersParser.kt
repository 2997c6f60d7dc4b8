/*
 * Turns the backend's JSON array into typed identifier, params and model triples. The shared
 * instance holds no state, so one parser serves every caller.
 */
package app.analytics.attribution.model

import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier
import org.json.JSONArray

/**
 * Reads the backend's answer to a request for several identifiers:
 * [{"identifier": "selfProfile", "params": null, "data": {...the model's JSON...}}, ...]
 * into (identifier, params, model) triples, in answer order. Entries with an identifier the app
 * does not know, or without data, are left out.
 */
class IdentifiersParser {

    fun parse(json: String): List<Triple<InstagramResourceIdentifier, String?, InstagramDataModel>> {
        // A string that is not a JSON array throws here; problems inside single entries are
        // skipped instead.
        val entries = JSONArray(json)
        val models = ArrayList<Triple<InstagramResourceIdentifier, String?, InstagramDataModel>>()
        for (i in 0 until entries.length()) {
            // Skips elements that are not objects, labels fromLabel does not know (null), and
            // entries whose data is missing or not an object.
            val entry = entries.optJSONObject(i) ?: continue
            val identifier = InstagramResourceIdentifier.fromLabel(entry.optString("identifier")) ?: continue
            val data = entry.optJSONObject("data") ?: continue
            // A missing or JSON-null params gives null; any other value becomes its string form,
            // so a number 5 becomes "5".
            val params = if (entry.isNull("params")) null else entry.optString("params")
            models.add(Triple(identifier, params, InstagramDataModel.fromJson(identifier, data.toString())))
        }
        return models
    }

    companion object {
        @JvmStatic
        val instance = IdentifiersParser()
    }
}
