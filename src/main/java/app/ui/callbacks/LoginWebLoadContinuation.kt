/*
 * A suspend block that loads the owner's url into the activity's web view, reaching both through
 * the SuspendContinuation it holds.
 */
package app.ui.callbacks

import com.tech.analytics.R
import com.tech.analytics.util.InstagramWebView
import kotlinx.coroutines.CoroutineScope

class LoginWebLoadContinuation(private val owner:SuspendContinuation): suspend (CoroutineScope) -> Unit
{override suspend fun invoke(scope: CoroutineScope)
{owner.activity.findViewById<InstagramWebView>(R.id.myWebView).loadUrl(owner.url)}
}
