package app.linkhandler

import app.log.Logger
import l.b.b.b.a.c
import galtetix.ig.activities.LinkHandlerActivity

/**
 * Every callback logs under adsTag. Only y also adjusts the layout, through contractHeightScale.
 */
class AdEventListener(private val activity: LinkHandlerActivity) : c() {
    override fun y() {
        Logger.error(activity.adsTag, "onAdLoaded: ")
        activity.contractHeightScale()
    }

    override fun C() {
        Logger.error(activity.adsTag, "onAdOpened: ")
    }

    override fun t() {
        Logger.error(activity.adsTag, "onAdImpression: ")
    }

    override fun e() {
        Logger.error(activity.adsTag, "onAdClosed: ")
    }

    override fun j() {
        Logger.error(activity.adsTag, "onAdClicked: ")
    }
}
