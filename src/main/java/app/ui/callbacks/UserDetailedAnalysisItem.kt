/*
 * Mutable holder tying a user's pk and username to a detail description, DetailedAnalysisSettings
 * and a position index.
 */
package app.ui.callbacks

import com.tech.analytics.models.DetailedAnalysisSettings

data class UserDetailedAnalysisItem(var detailDesc: String,
                                    var userPk: String,
                                    var username: String,
                                    var detailedAnalysisSettings: DetailedAnalysisSettings,
                                    var position: Int)
