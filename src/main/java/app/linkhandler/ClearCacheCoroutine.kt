package app.linkhandler

import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import galtetix.ig.activities.AuthenticationActivity

/**
 * Clears the callback's cacheFiles, then shows a short toast naming the cleared item; sizeText is
 * a Ref, so its current value is read when the toast is built.
 */
internal class ClearCacheCoroutine(
    private val callback: AuthenticationActivity.CacheSizeAction,
    private val sizeText: Ref.ObjectRef<String>
) {
    suspend fun invokeSuspend() {
        this.callback.cacheFiles.clear()
        // Toasts must be shown from the main thread.
        withContext(Dispatchers.Main) {
            Toast
                .makeText(
                    callback.activity.getApplicationContext(),
                    "Cleared " + sizeText.element + '.',
                    Toast.LENGTH_SHORT
                )
                .show()
        }
    }
}
