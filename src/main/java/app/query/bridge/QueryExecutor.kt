/*
 * Runs one raw SQL statement against a named on-device SQLite database and returns rows or an
 * error through a callback. runQuery opens the file named by the Bridge raw value and turns a JSON
 * parameter string into bind arguments. It then runs the query, converts each row into a list of
 * Kotlin values and reports the changes() count. The current cursor and a one-time window-size
 * flag are shared state, and the synchronized block makes calls run one at a time. Each handled
 * failure closes the database, reports to Crashlytics where it can, and calls back with null
 * results, error code 99999 and zero changed rows.
 */
package app.query.bridge

import android.database.Cursor
import android.database.sqlite.SQLiteException
import com.tech.analytics.session.AppSession
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.tech.analytics.InstafracApplication
import io.requery.android.database.CursorWindow
import io.requery.android.database.sqlite.SQLiteDatabase
import io.fabric.sdk.android.Fabric
import org.json.JSONArray
import java.lang.reflect.Field
import java.util.ArrayList

object QueryExecutor {
    /**
     * Cursor of the query in progress, kept on the object so the next call can close one that was
     * left open.
     */
    private var cursor: Cursor? = null
    /**
     * Set after the first attempt to enlarge the cursor window, whether or not the reflection
     * worked, so the attempt happens once per process.
     */
    private var windowSizeSet = false

    /**
     * The callback runs on the calling thread inside the lock. On success it gets the rows and the
     * changes count with null error fields; on a handled failure it gets null rows.
     */
    fun runQuery(databaseName: Bridge,
                 query: String,
                 queryParameters: String,
                 callback: (results: List<List<Any?>>?, errorCode: Int?, errorMessage: String?, numberOfChangedRows: Int?) -> Unit) {
        // Locks on the object, so calls to runQuery that share cursor and windowSizeSet run one at
        // a time.
        synchronized(this) {
            if (cursor != null && cursor!!.isClosed == false) {
                cursor!!.close()
                cursor = null
            }

            // The enum raw value is the file name, so DATABASE_BRIDGE resolves to analytics in the
            // app's database directory, and the file is created if it is absent.
            var dbPath = InstafracApplication.instance.getDatabasePath(databaseName.rawValue)
            var db = SQLiteDatabase.openOrCreateDatabase(dbPath.path, null, null)
            var resultRows: ArrayList<List<Any?>> = ArrayList()
            var params:ArrayList<Any?> = ArrayList()
            // process function params
            if (queryParameters.isNotEmpty()) {
                try {
                    var jsonArrayParameters:JSONArray =  JSONArray(queryParameters)
                    var len = jsonArrayParameters.length()
                    for(index in 0 until len) {
                        var jsonObjectParam = jsonArrayParameters.getJSONObject(index)
                        var type = jsonObjectParam.getString("type")
                        // A type string that ColumnType.fromValue does not recognise still binds
                        // null, which keeps parameter positions in line with the placeholders.
                        ColumnType.fromValue(type)?.let {
                            when(it) {
                                ColumnType.NULL -> {
                                    params.add(null)
                                }
                                ColumnType.INTEGER -> {
                                    // The getLong, getString and getDouble calls throw if value is
                                    // missing or cannot be converted, which leads to the catch
                                    // below; org.json coerces numeric text, so a value of "7"
                                    // still becomes Long 7.
                                    var value = jsonObjectParam.getLong("value")
                                    params.add(value)
                                }
                                ColumnType.TEXT -> {
                                    var value = jsonObjectParam.getString("value")
                                    params.add(value)
                                }
                                ColumnType.REAL -> {
                                    var value = jsonObjectParam.getDouble("value")
                                    params.add(value)
                                }
                                else -> {
                                }
                            }
                        } ?: run {
                            params.add(null)
                        }
                    }
                } catch (e:Exception) {
                    // Any parse failure, including malformed JSON, is reported in three separate
                    // best-effort steps, so one failed report does not skip the others; the raw
                    // parameter string is logged as well.
                    try {
                        Fabric.with(InstafracApplication.instance, Answers())
                        AppSession.load()
                        // The user id is attached to the report only when the session holds one.
                        if (AppSession.hasUserId()) {
                            AppSession.load()
                            Crashlytics.setUserIdentifier(AppSession.userId())
                        }
                        Crashlytics.log("Class: " + QueryExecutor::class.java.simpleName + " 1")
                    } catch (ignored: Exception) {
                        // crash reporting is best effort
                    }
                    try {
                        Fabric.with(InstafracApplication.instance, Answers())
                        AppSession.load()
                        if (AppSession.hasUserId()) {
                            AppSession.load()
                            Crashlytics.setUserIdentifier(AppSession.userId())
                        }
                        Crashlytics.log(
                            "json: " + queryParameters
                        )
                    } catch (ignored: Exception) {
                        // crash reporting is best effort
                    }
                    try {
                        Fabric.with(InstafracApplication.instance, Answers())
                        AppSession.load()
                        if (AppSession.hasUserId()) {
                            AppSession.load()
                            Crashlytics.setUserIdentifier(AppSession.userId())
                        }
                        Crashlytics.logException(e)
                    } catch (ignored: Exception) {
                        // crash reporting is best effort
                    }
                    // The database is closed before calling back, so this early return leaves it
                    // shut.
                    cursor?.close()
                    db.close()
                    callback(null, 99999, "FAILED TO PREP queryParameters: $e", 0)
                    return
                }
            }

            try {
                if (!windowSizeSet) {
                    try {
                        // Reflection writes the library CursorWindow's static size field, so later
                        // windows can hold 4 * 1024 * 1024 = 4194304 bytes; a failure is only
                        // printed, and the query still runs with the default size.
                        val field: Field =
                            CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
                        field.setAccessible(true)
                        field.set(
                            null,
                            4 * 1024 * 1024
                        ) // enlarge the cursor window to 4MB
                    } catch (e:Exception) {
                        e.printStackTrace()
                    }
                    windowSizeSet = true
                }
                // The params list becomes an Array<Any?> bound in order to the ? placeholders, so
                // two parsed parameters fill the first two.
                cursor = db.rawQuery(query, params.toTypedArray())
                // An empty result, or a statement with no columns, skips row reading and calls
                // back with an empty list.
                if (cursor!!.moveToFirst() && cursor!!.columnCount > 0) {
                    do {
                        var row = ArrayList<Any?>()
                        var columnCount = cursor!!.columnCount
                        try {
                            // Each value is read by its own runtime storage type, so one column
                            // can yield different Kotlin types on different rows.
                            for (index in 0 until columnCount) {
                                // Values map as INTEGER to Long, FLOAT to Double (read with
                                // getDouble), STRING to String, and BLOB or other types to null.
                                when (cursor!!.getType(index)) {
                                    Cursor.FIELD_TYPE_NULL -> {
                                        row.add(null)
                                    }
                                    Cursor.FIELD_TYPE_INTEGER -> {
                                        var value = cursor!!.getLong(index)
                                        row.add(value)
                                    }
                                    Cursor.FIELD_TYPE_FLOAT -> {
                                        var value = cursor!!.getDouble(index)
                                        row.add(value)
                                    }
                                    Cursor.FIELD_TYPE_STRING -> {
                                        var value = cursor!!.getString(index)
                                        row.add(value)
                                    }
                                    Cursor.FIELD_TYPE_BLOB -> {
                                        row.add(null)
                                    }
                                    else -> {
                                        row.add(null)
                                    }
                                }
                            }
                        } catch (e:Exception) {
                            // The cursor is closed here directly because this early return skips
                            // the close after the loop.
                            cursor!!.close()
                            try {
                                Fabric.with(InstafracApplication.instance, Answers())
                                AppSession.load()
                                if (AppSession.hasUserId()) {
                                    AppSession.load()
                                    Crashlytics.setUserIdentifier(AppSession.userId())
                                }
                                Crashlytics.log("Class: " + QueryExecutor::class.java.simpleName + " 2")
                            } catch (ignored: Exception) {
                                // crash reporting is best effort
                            }
                            try {
                                Fabric.with(InstafracApplication.instance, Answers())
                                AppSession.load()
                                if (AppSession.hasUserId()) {
                                    AppSession.load()
                                    Crashlytics.setUserIdentifier(AppSession.userId())
                                }
                                Crashlytics.logException(e)
                            } catch (ignored: Exception) {
                                // crash reporting is best effort
                            }
                            db.close()
                            callback(null, 99999, "FAILED TO GET QUERY RESULTS: $e", 0)
                            return
                        }
                        // Checks that every column produced an entry; on a mismatch, the rows
                        // gathered so far are dropped.
                        if (row.size == cursor!!.columnCount) {
                            resultRows.add(row)
                        } else {
                            cursor!!.close()
                            db.close()
                            callback(null, 99999, "COLUMN COUNT DOESNT MATCH TO ROW SIZE", 0)
                            return
                        }
                    } while (cursor!!.moveToNext())
                }
                cursor!!.close()
                // changes() counts the rows modified by the most recent INSERT, UPDATE or DELETE
                // on this connection, so it has to run before db.close(); a plain SELECT on the
                // freshly opened connection yields 0.
                var statement = db.compileStatement("SELECT changes()")
                var changes = statement.simpleQueryForLong().toInt()
                db.close()
                callback(resultRows, null, null, changes)
            } catch (e: SQLiteException) {
                try {
                    Fabric.with(InstafracApplication.instance, Answers())
                    AppSession.load()
                    if (AppSession.hasUserId()) {
                        AppSession.load()
                        Crashlytics.setUserIdentifier(AppSession.userId())
                    }
                    Crashlytics.log("Class: " + QueryExecutor::class.java.simpleName + " 3")
                } catch (ignored: Exception) {
                    // crash reporting is best effort
                }
                try {
                    Fabric.with(InstafracApplication.instance, Answers())
                    AppSession.load()
                    if (AppSession.hasUserId()) {
                        AppSession.load()
                        Crashlytics.setUserIdentifier(AppSession.userId())
                    }
                    Crashlytics.logException(e)
                } catch (ignored: Exception) {
                    // crash reporting is best effort
                }
                cursor?.close()
                db.close()
                // The SQLite exception message is passed through as errorMessage.
                callback(null, 99999, e.message, 0)
                return
            }
        }
    }
}
