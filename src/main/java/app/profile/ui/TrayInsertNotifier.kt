/*
 * Runnable that notifies the adapter of an insert at position items.size.
 */
package app.profile.ui

class TrayInsertNotifier(private val adapter: PostListListener) : Runnable {
    override fun run() {
        adapter.notifyItemInserted(adapter.items.size)
    }
}
