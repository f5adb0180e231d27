package app.processor

import app.callback.ImageLoaderCallback
import app.log.Prefs
import app.media2.MessageSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

 /**
  * Finishes forwarding a link; when posts are deleted after forwarding, the thread page is fetched first
  */
suspend fun forwardLinkCoroutine(
     processor: Processor,
     callback: ImageLoaderCallback?,
     mediaSync: MessageSync
 ) {

     // Progress stops at 90 while a thread page fetch still follows, otherwise it reaches 100.
     callback?.setRatio(
         if (Prefs.instance.isDeletePostAfterForward()) {
             90.0
         } else {
             100.0
         }
     )

     if (Prefs.instance.isDeletePostAfterForward()) {
         Processor.fetchThreadPage(
             processor,
             mediaSync, callback
         ) {
             // This new IO scope is not a child of the caller, so cancelling the caller leaves the
             // delayed finish running.
             CoroutineScope(Dispatchers.IO).launch {
                 forwardLinkDelayCoroutine(callback)
             }
         }
     } else {
         // Same one-second wait as forwardLinkDelayCoroutine.
         delay(1000)
         callback?.onProcessingFinished()
     }
 }
