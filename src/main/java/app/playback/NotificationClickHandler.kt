package app.playback

import android.os.Build
import kotlinx.coroutines.CoroutineScope
import galtetix.ig.service.FgService

class NotificationClickHandler(val service: FgService) {

    /*
        Called when the notification is clicked.
        When we are logged out or connection failure occurred, cancel the notification and dismiss.
        Else
        re-attach quick settings view with the current pause state
        Or
        dismiss [sdk >= M]
    */

    var scope: CoroutineScope? = null

    fun handle() {

        when {

            // `or` evaluates both flags. Either one cancels the notification before dismissing.
            service.connectionFailed or service.loggedOut -> {
                service.notificationManager.cancel(service.notificationId)
                service.onDismiss()
            }

            else -> {
                // Re-attach widget view

                when {

                    service.overlayVisible -> {

                        // Re-attaching is skipped unless upProcessingLayoutParams and a window
                        // manager both exist.
                        if (service.upProcessingLayoutParams != null && service.windowManager != null) {

                            // removeView throws when the view is not attached, so that failure is
                            // ignored. The finally block re-adds the view with the current pause
                            // state either way.
                            try {
                                service.windowManager!!.removeView(service.quickSettingsView)
                            } catch (e: Exception) {
                                // ignore
                            } finally {
                                service.quickSettingsView.setPauseClicked(service.paused)
                                service.windowManager?.addView(service.quickSettingsView, service.quickSettingsLayoutParams)
                            }

                        }

                    }

                    // This branch is reached only when overlayVisible was false. Below M the click
                    // does nothing.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                        if (!service.overlayVisible) {
                            service.onDismiss()
                        }
                    }

                }

            }

        }

    }


}
