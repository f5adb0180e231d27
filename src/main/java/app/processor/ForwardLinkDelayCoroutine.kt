package app.processor

import app.callback.ImageLoaderCallback
import kotlinx.coroutines.delay

/**
 * Waits a second, then tells the callback that processing finished
 */
 suspend fun forwardLinkDelayCoroutine(callback: ImageLoaderCallback?) {
     // A null callback still waits the full second, then does nothing.
     delay(1000)
     callback?.onProcessingFinished()
 }
