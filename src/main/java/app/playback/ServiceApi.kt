package app.playback

import app.carousel.LoginAnimationView

/**
 * The service side that bound clients reach through CustomBinder.interfaze.
 */
interface ServiceApi {

    fun setCallback(listener: PlaybackListener)

    fun getPickerView(): LoginAnimationView.ServiceState

    fun close()

}
