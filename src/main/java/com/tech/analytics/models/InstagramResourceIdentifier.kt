/*
 * This enum is the one list of resources. Refresh scopes pick from it, fromJson maps each value to
 * a model class, and label and fromLabel translate to and from the backend's name. Because label
 * is the constant's own name, renaming a constant changes the name exchanged with the backend.
 */
package com.tech.analytics.models

/**
 * The resources the app asks its backend for. Each one names one model, built by
 * [InstagramDataModel.fromJson]. Some take a parameter (a search text, a user pk or a media id)
 * that goes with the request. [label] is the name the backend knows the resource by.
 */
enum class InstagramResourceIdentifier {
    // Analysis lists of the signed-in account (GenericUserList)
    usersNotFollowedBySelfBack,
    usersNotFollowingSelfBack,
    lostFollowers,
    gainedFollowers,
    blockers,
    profileViewers,
    likersMost,
    likersLeast,
    nonFollowedLikes,
    nonFollowerLikes,

    // Story viewers (MediaViewSource, ReelMediaRecentViewAnalysisList, ReelMediaViewerAnalysis,
    // ReelMediaViewers; the last one takes the media id)
    recentReelMediaViewList,
    recentViewAnalysis,
    reelMediaViewerAnalysis,
    reelMediaViewers,

    // Profiles (UserProfile; fullProfile takes the user pk)
    selfProfile,
    fullProfile,

    // Stories (ActiveReelModel, IncognitoReelsTray, SelfReelMediaLists, ReelTray)
    activeReelData,
    reelsTray,
    selfReelMediaLists,
    selfViewerExistingReelMediaList,

    // Deleted likes, comments and tags (DeletedContentSource)
    likeAndCommentDeleters,
    deletedTaggedPosts,

    // Posts sorted by likes (UserMediaFeed; a user pk selects another user's posts)
    mostLikedPosts,
    leastLikedPosts,

    // Super follow (GenericUserListPreview, FollowLogStore, SuperFollowData)
    closestFriendsInfo,
    customerFriendsPreview,
    superFollowPreviewEventList,
    superFollowEventList,
    superFollowUsers,

    // Another user's profile screen, each taking the user pk: UserStatistics, Reel (the user's
    // active stories), DetailedAnalysisSettings; userLogDetail takes "<user pk>:<ui enum 1|2|3>"
    // and gives a UserMediaFeed (1 my posts the user liked, 2 my posts the user commented on,
    // 3 the user's posts I liked)
    userStatistics,
    userReel,
    detailedAnalysisSettings,
    userLogDetail,

    // User search (SearchUserList; takes the search text)
    profileSearch;

    /**
     * For example, lostFollowers has the label "lostFollowers".
     */
    val label: String
        get() = name

    /**
     * Matching is exact and case-sensitive over values(): "LostFollowers" gives null, and a null
     * label matches no name, so it also gives null.
     */
    companion object {
        /** The identifier the backend names [label], or null for a name the app does not know. */
        fun fromLabel(label: String?): InstagramResourceIdentifier? = values().firstOrNull { it.label == label }
    }
}
