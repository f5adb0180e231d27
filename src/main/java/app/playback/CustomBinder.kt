package app.playback

import android.os.Binder

/**
 * Used for API. when client binds to this, use this object to cast interface
 * and call methods.
 */

data class CustomBinder(val serviceApi: ServiceApi) : Binder()
