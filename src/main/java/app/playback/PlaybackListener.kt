package app.playback

/**
 * What FgService reports to the bound main screen; it may call these off the main thread.
 */
interface PlaybackListener {
    /** The service stopped or was destroyed. */
    fun onStopped()
    /** The service was stopped from Quick Settings. */
    fun onStoppedFromQuickSettings()
    /** The inbox watcher is live. */
    fun onReady()
    fun onError(reason: String)
    /** The account was logged out. */
    fun onLoggedOut()
}
