// Stand-in for the Zendesk Support SDK request list screen (zendesk.support.requestlist, not
// served here). It does the real work minimally: builder().show(context) opens a plain screen that
// lists the user's support requests. No support service is reachable here and this app creates no
// requests, so the screen shows the empty list state.
package zendesk.support.requestlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

class RequestListActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "My requests"
        // This stub always shows a fixed empty message, while the Zendesk SDK loads the user's
        // requests instead.
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            text = "You have no requests."
        })
    }

    class Builder {
        fun show(context: Context) {
            val intent = Intent(context, RequestListActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
