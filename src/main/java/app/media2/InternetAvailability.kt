package app.media2

import app.instagram.endpoints.Endpoints
import app.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

class InternetAvailability {

    companion object {
        /**
         * addListener skips callbacks already present, so each is notified once per poll. The list
         * may change on any thread while the poll iterates it.
         */
        val listeners: CopyOnWriteArrayList<Callbacks> = CopyOnWriteArrayList<Callbacks>()
        private var running: Boolean = false
        private var started: Boolean = false
        private var loop: Job? = null

        @JvmStatic
        fun addListener(callbacks: Callbacks) {
            if (!listeners.contains(callbacks)) {
                listeners.add(callbacks)
            }
        }

        /**
         * Repeat calls do nothing until stop() clears started, so only one loop is launched.
         */
        fun start() {
            if (!started) {
                running = true
                started = true
                startCheck()
            }
        }

        /**
         * Cancels the loop, so a start() right after it runs only the new one. A check already
         * under way still notifies, and the loop ends at its delay.
         */
        fun stop() {
            running = false
            started = false
            loop?.cancel()
        }

        private fun startCheck() {

            // polls connectivity every 5 seconds until stop() is called
            loop = CoroutineScope(Dispatchers.IO).launch {
                while (running) {
                    val hasInternet: Boolean = isInternetAvailable()
                    Logger.error("INTERNET CHECKER", "checkInternet: $hasInternet")
                    // Runs on an IO thread every cycle, even when the state is unchanged.
                    listeners.forEach { callbacks ->
                        if (hasInternet) {
                            callbacks.onAvailable()
                        } else {
                            callbacks.onUnavailable()
                        }
                    }
                    delay(5000)
                }
            }

        }

        @JvmStatic
        fun isInternetAvailable(): Boolean {
            return try {
                val connection: HttpURLConnection = URL(Endpoints.connectivity).openConnection() as HttpURLConnection
                connection.connectTimeout = 6000
                connection.readTimeout = 6000
                connection.connect()

                // Only HTTP_NO_CONTENT means online; any other status or an exception gives false.
                connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }

    interface Callbacks {
        fun onUnavailable()
        fun onAvailable()
    }

}
