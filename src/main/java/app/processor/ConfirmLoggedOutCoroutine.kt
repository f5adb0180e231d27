/*
 * Clears the stored session, then tells any UI callback about logout.
 */
package app.processor

import app.log.Prefs

/**
 * Confirm logout [Processor.mayBeLoggedOut]
 */
fun confirmLoggedOutCoroutine(processor: Processor) {
    Prefs.instance.clearSession()
    processor.uiCallback?.loggedOut()
}
