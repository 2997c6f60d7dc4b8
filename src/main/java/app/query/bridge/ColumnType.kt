/*
 * fromValue matches only the exact constant name, so "integer" gives null.
 */
package app.query.bridge

/**
 * Types of the query parameters QueryExecutor binds ({"type": "<name>", "value": ...}).
 */
enum class ColumnType {
    NULL,
    INTEGER,
    TEXT,
    REAL,
    BLOB;

    companion object {
        fun fromValue(value: String): ColumnType? = values().find { it.name == value }
    }
}
