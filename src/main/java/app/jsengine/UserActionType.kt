/*
 * Each constant's name is sent verbatim as the path segment, so renaming one changes its endpoint.
 */
package app.jsengine

/**
 * The user actions the backend serves at POST <base>/action/<name>.
 */
enum class UserActionType {
    getStatus,
    userFollow,
    logout,
    superFollowUsers
}
