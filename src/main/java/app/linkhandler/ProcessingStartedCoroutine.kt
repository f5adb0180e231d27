package app.linkhandler

import app.log.Prefs
import app.media2.InternetAvailability
import app.media2.MediaKind
import app.result.AuthResult
import galtetix.ig.activities.LinkHandlerActivity
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.withContext

/**
 * Looks the shared post up and hands it to FetchPostMediaJob (on the caller's thread, off Main). Not logged in or an
 * invalid session shows the login prompt; any other failure the retry text, or the offline state when offline.
 */
suspend fun onProcessingStartedCoroutine(activity: LinkHandlerActivity) {
    if (!Prefs.instance.isLoggedIn()) return withContext(Main) { activity.onLoginRequired() }
    val result = activity.appClient!!.mediaApi.getPostDetails(activity.sharedLink)
    val post = (result as? AuthResult.PostDetailsResult.Success)?.postDetails
    when {
        post != null && post.mediaType != MediaKind.UNKNOWN -> {
            withContext(Main) { activity.linkShareView?.setPercentage(0.3) }
            FetchPostMediaJob(activity, post).run()
        }
        result is AuthResult.PostDetailsResult.Failure && result.exception.statusCode in listOf(401, 403) ->
            withContext(Main) { activity.onLoginRequired() }
        InternetAvailability.isInternetAvailable() -> withContext(Main) { activity.onProcessingFailed() }
        else -> activity.onUnavailable()
    }
}
