package app.media2

/**
 * Told when the inbox watcher is live, or when its page failed to load.
 */
interface WebLoadListener {
    fun onWebLoadComplete()
    fun onWebLoadFailed(reason: String)
}
