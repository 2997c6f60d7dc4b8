/*
 * Runnable that asks the fragment to update its own stories, passing the fragment itself.
 */
package app.analytics.incognito

class DeferredFragmentUpdate(val fragment: UserStoryTabFragment) : Runnable {
    override fun run() {
        fragment.updateUserOwnStories(fragment)
    }
}
