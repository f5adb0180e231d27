package app.processor

import app.log.Logger
import app.log.Prefs
import app.media2.InternetAvailability
import app.result.AuthResult

/**
 * When we may have been logged out, checks the login status and reacts to it
 */
fun mayBeLoggedOutCoroutine(processor: Processor) {
    Logger.error(processor.tag, "mayBeLoggedOut: YOU MAY HAVE BEEN LOGGED OUT!")

    // Offline, the login check is skipped and no state changes.
    if (!InternetAvailability.isInternetAvailable()) {
        Logger.error(processor.tag, "mayBeLoggedOut: IT'S Just your internet")
        return
    }

    when (val result = Processor.getApi(processor).accountApi.checkLoginStatus()) {
        /**
         * Login status was fetched [ProfileDetailsResult.Success]
         */
        is AuthResult.ProfileDetailsResult.Success -> {
            val isLoggedIn = result.details.getBoolean("loggedin")
            if (isLoggedIn) {
                // The logged-in flag is set before the web loader restarts.
                Prefs.instance.setLoggedIn(true)
                processor.restartWebLoader()
            } else {
                // A logged-out result fetches the inbox here and leaves the session untouched.
                Processor.fetchInbox(processor)
            }
        }

        /**
         * Failed to get user login status [ProfileDetailsResult.Failure]
         */
        is AuthResult.ProfileDetailsResult.Failure ->{
            Logger.debug(processor.tag, "Failed to check login status: ${result.exception}")
            // A failed check leaves the session untouched and only asks the UI to confirm.
            processor.uiCallback?.onConnectionFailed()
        }
    }
}
