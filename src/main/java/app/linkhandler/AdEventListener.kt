/*
 * Forwards ad lifecycle callbacks from the Google Mobile Ads SDK to the owning
 * LinkHandlerActivity, which supplies both the log tag and the layout change, so the listener
 * keeps no state of its own.
 */
package app.linkhandler

import app.log.Logger
import com.google.android.gms.ads.AdListener
import galtetix.ig.activities.LinkHandlerActivity

/**
 * Every callback logs under adsTag. Only onAdLoaded also adjusts the layout, through contractHeightScale.
 */
class AdEventListener(private val activity: LinkHandlerActivity) : AdListener() {
    override fun onAdLoaded() {
        // Each event is logged at error level, with the callback name and a colon as the message.
        Logger.error(activity.adsTag, "onAdLoaded: ")
        activity.contractHeightScale()
    }

    override fun onAdOpened() {
        Logger.error(activity.adsTag, "onAdOpened: ")
    }

    override fun onAdImpression() {
        Logger.error(activity.adsTag, "onAdImpression: ")
    }

    override fun onAdClosed() {
        Logger.error(activity.adsTag, "onAdClosed: ")
    }

    override fun onAdClicked() {
        Logger.error(activity.adsTag, "onAdClicked: ")
    }
}
