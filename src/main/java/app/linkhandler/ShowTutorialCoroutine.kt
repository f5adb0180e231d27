/*
 * Waits 400 ms, then opens TutorialActivity; with CLEAR_TOP an existing TutorialActivity in the
 * task is brought forward and activities above it are finished.
 */
package app.linkhandler

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import galtetix.ig.activities.AuthenticationActivity
import galtetix.ig.activities.TutorialActivity

internal class ShowTutorialCoroutine(private val activity: AuthenticationActivity) {
    suspend fun invokeSuspend() {
        // The delay runs on the caller's dispatcher; only the launch is switched to Main.
        delay(400L)
        withContext(Dispatchers.Main) {
            activity.startActivity(
                Intent(
                    activity.getApplicationContext(),
                    TutorialActivity::class.java
                ).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                )
            )
        }
    }
}
