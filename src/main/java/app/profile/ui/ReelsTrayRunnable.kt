/*
 * Runnable that closes the progress dialog and opens the stories screen at index 0 for a tray held
 * as a JSONObject.
 */
package app.profile.ui

import androidx.recyclerview.widget.RecyclerView
import com.tech.analytics.models.IncognitoReelsTray
import app.util.Utilities
import com.tech.analytics.activity.UserStoriesActivity
import org.json.JSONObject

class ReelsTrayRunnable(
    private val holder:    RecyclerView.ViewHolder,
    private val reelsTray: JSONObject
) : Runnable {
    override fun run() {
        Utilities.hideProgressDialog()
        // The JSON is turned back into a string here because IncognitoReelsTray is built from
        // text.
        UserStoriesActivity.start(
            context    = holder.itemView.context,
            trayOrNull = IncognitoReelsTray(reelsTray.toString()),
            startIndex   = 0,
            seedFirstFromOpenApi = false
        )
    }
}
