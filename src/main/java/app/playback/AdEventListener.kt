package app.playback

import app.log.Logger
import com.google.android.gms.ads.AdListener
import galtetix.ig.service.FgService

/*
    Logs ad lifecycle events.
*/
class AdEventListener(val service: FgService) : AdListener() {
    /**
     * Every override only logs, at error level, under service.adsTag.
     */
    override fun onAdOpened() = Logger.error(service.adsTag, "onAdOpened: ")
    override fun onAdClosed() = Logger.error(service.adsTag, "onAdClosed: ")
    override fun onAdClicked() = Logger.error(service.adsTag, "onAdClicked: ")
    override fun onAdImpression() = Logger.error(service.adsTag, "onAdImpression: ")
    override fun onAdLoaded() = Logger.error(service.adsTag, "onAdLoaded: ")
}
