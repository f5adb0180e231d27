/*
 * Invoking it launches a coroutine on Dispatchers.Main whose continuation calls the activity's
 * onProcessingStarted, so that call always runs on the main thread.
 */
package galtetix.ig.activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PreProcessingChecks(private val activity: LinkHandlerActivity) {

    operator fun invoke() {
        CoroutineScope(Dispatchers.Main).launch {
            PreProcessingChecksContinuation(
                this@PreProcessingChecks
            ).run()
        }
    }

    class PreProcessingChecksContinuation(
        private val parent: PreProcessingChecks
    ) {
        fun run() {
            parent.activity.onProcessingStarted()
        }
    }
}
