package app.playback

import app.log.Logger
import l.b.b.b.a.c_2
import galtetix.ig.service.FgService

/*
    Logs ad lifecycle events.
*/
class AdEventListener(val service: FgService) : c_2() {
    /**
     * Every override only logs, at error level, under service.adsTag.
     */
    override fun C() = Logger.error(service.adsTag, "onAdOpened: ")
    override fun e() = Logger.error(service.adsTag, "onAdClosed: ")
    override fun j() = Logger.error(service.adsTag, "onAdClicked: ")
    override fun t() = Logger.error(service.adsTag, "onAdImpression: ")
    override fun y() = Logger.error(service.adsTag, "onAdLoaded: ")
}
