/*
 * Reads profile statistics, and whether three detailed analyses can be shown, from JSON into
 * read-only properties. Each status string becomes an enum constant through that enum's from
 * function.
 */
package com.tech.analytics.models

import org.json.JSONObject

/**
 * Engagement figures of a profile. Each figure has a status saying whether it could be worked out.
 * JSON: {"engagement_rate": 3.2, "engagement_rate_status": "available", "average_likes": 120.5,
 * "average_likes_status": "available", "follower_ratio": 1.4, "follower_ratio_status": "noData"}
 */
class UserStatistics(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    enum class StatisticStatus {
        available,
        noData,
        notApplicable,
        unknown;

        companion object {
            /**
             * Matches the constant's name exactly and case-sensitively. Null or any other text
             * gives null rather than unknown; only the literal "unknown" yields that constant.
             */
            fun from(value: String?): StatisticStatus? = values().firstOrNull { it.name == value }
        }
    }

    /**
     * Unlike the other figures this one is never null. optDouble falls back to 0.0 when the key is
     * missing or not numeric, so only engagementRateStatus tells a real 0.0 apart from a missing
     * one.
     */
    val engagementRate: Double = o.optDouble("engagement_rate", 0.0)
    val engagementRateStatus: StatisticStatus? = StatisticStatus.from(o.stringOrNull("engagement_rate_status"))
    val averageLikes: Double? = o.doubleOrNull("average_likes")
    val averageLikesStatus: StatisticStatus? = StatisticStatus.from(o.stringOrNull("average_likes_status"))
    val followerRatio: Double? = o.doubleOrNull("follower_ratio")
    val followerRatioStatus: StatisticStatus? = StatisticStatus.from(o.stringOrNull("follower_ratio_status"))
}

/**
 * Whether each of the three detailed analyses of a profile can be shown.
 * JSON: {"status_first": "available", "status_second": "locked", "status_third": "noData"}
 */
class DetailedAnalysisSettings(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    enum class AvailabilityStatus(val rawValue: String) {
        available("available"),
        locked("locked"),
        noData("noData");

        companion object {
            /**
             * Compares rawValue, which here equals each constant's name. An unrecognised string or
             * null gives null.
             */
            fun from(value: String?): AvailabilityStatus? = values().firstOrNull { it.rawValue == value }
        }
    }

    val statusFirst: AvailabilityStatus? = AvailabilityStatus.from(o.stringOrNull("status_first"))
    val statusSecond: AvailabilityStatus? = AvailabilityStatus.from(o.stringOrNull("status_second"))
    val statusThird: AvailabilityStatus? = AvailabilityStatus.from(o.stringOrNull("status_third"))
}
