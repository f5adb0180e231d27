package app.playback

import app.carousel.LoginAnimationView

/**
 * The service side that bound clients reach through CustomBinder.serviceApi.
 */
interface ServiceApi {

    fun setCallback(listener: PlaybackListener)

    fun getServiceState(): LoginAnimationView.ServiceState

    fun close()

}
