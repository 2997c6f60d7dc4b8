// The views of layout activity_search_user by their ids, as Kotlin Android Extensions generated them
// for `import kotlinx.android.synthetic.main.activity_search_user.*` (the plugin does not exist for
// Kotlin 2).
package kotlinx.android.synthetic.main.activity_search_user

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.tech.analytics.R

/**
 * Both properties look up their view on every read, so they find nothing until setContentView has
 * set a layout that holds these ids.
 */
val Activity.recycler_view_search: RecyclerView get() = findViewById(R.id.recycler_view_search)
val Activity.edit_text_search_user: EditText get() = findViewById(R.id.edit_text_search_user)
