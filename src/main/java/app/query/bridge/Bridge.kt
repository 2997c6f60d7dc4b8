/*
 * Names each on-device database file that queries can open.
 */
package app.query.bridge

enum class Bridge(val rawValue: String) {
    DATABASE_BRIDGE("analytics"),
    REMOTE_LOG_BRIDGE("logs"),
    IN_APP_DATA_STORE("inappdata");
}
