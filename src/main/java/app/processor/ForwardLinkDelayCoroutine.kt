package app.processor

import app.callback.ImageLoaderCallback
import kotlinx.coroutines.delay

/**
 * Waits a second, then clears the callback
 */
 suspend fun forwardLinkDelayCoroutine(callback: ImageLoaderCallback?) {
     // A null callback still waits the full second, then does nothing.
     delay(1000)
     callback?.clear()
 }
