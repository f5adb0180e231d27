/*
 * Adds a bottom banner ad to the link handler's layout when the network is reachable, then runs
 * the activity's preprocessing checks. When offline it instead tells the gif and share views the
 * connection is down and sets resumeOnConnect, skipping both the ad and the checks.
 */
package app.linkhandler

import android.view.Gravity
import android.widget.FrameLayout
import app.log.Logger
import app.media2.InternetAvailability
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import galtetix.ig.activities.LinkHandlerActivity

class LinkHandlerAdSetup(private val activity: LinkHandlerActivity) {
    suspend operator fun invoke() {
        // Connectivity is checked on the caller's context; the UI work runs on the main thread.
        val internetAvailable = InternetAvailability.isInternetAvailable()
        withContext(Dispatchers.Main) {
            if (internetAvailable) {
                Logger.debug(activity.logTag, "handleUrl: CHECKING for INTERNET")
                val adView = AdView(activity.applicationContext)
                activity.adView = adView
                // Adaptive banner sizes take a width in dp, so screen pixels are divided by
                // density: 1080 px at 2.625 gives 411.
                adView.adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    activity, (activity.screenWidth / activity.applicationContext.resources.displayMetrics.density).toInt()
                )
                adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                val params =
                    FrameLayout.LayoutParams(activity.screenWidth, (activity.screenWidth * (adView.adSize.height.toDouble() / adView.adSize.width)).toInt())
                activity.adLayoutParams = params
                params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                activity.parentLayout.addView(adView, params)
                // The listener is attached before loadAd so load results reach it.
                adView.adListener = AdEventListener(activity)
                adView.loadAd(AdRequest.Builder().build())
                Logger.error(activity.adsTag, "Current AdUnit SIZE: " + adView.adSize + " ID: " + adView.adUnitId)
                activity.preProcessingChecks()
            } else {
                activity.gifView?.onInternetAvailabilityChange(false)
                activity.linkShareView?.onInternetAvailabilityChange(false)
                activity.resumeOnConnect = true
            }
        }
    }
}
