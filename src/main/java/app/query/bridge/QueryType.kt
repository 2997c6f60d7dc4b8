/*
 * Gson maps one parameter object's type and value keys here.
 */
package app.query.bridge

import com.google.gson.annotations.SerializedName

data class QueryType(
        @SerializedName("type")
        val type: String,
        @SerializedName("value")
        val value: Any?
)
