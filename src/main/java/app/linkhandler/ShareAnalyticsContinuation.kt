/*
 * Logs the parameterless event other_share_saved through the owning activity's FirebaseAnalytics
 * when it has one, and does nothing otherwise. The scope argument is unused.
 */
package app.linkhandler

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import galtetix.ig.activities.PermissionResultHandler

class ShareAnalyticsContinuation(private val owner: PermissionResultHandler) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val analytics: FirebaseAnalytics? = owner.activity.analytics
        if (analytics != null) {
            analytics.logEvent("other_share_saved", Bundle())
        }
    }
}
