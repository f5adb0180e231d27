/*
 * Fades in pager cards around the current item, after a 500 ms wait when animate is set;
 * reportOnly fades just the current card, otherwise four ticks widen the band, each followed by
 * activity.delayMs.
 */
package app.linkhandler

import app.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import galtetix.ig.activities.LinkHandlerActivity

class GradientDownScroller(private val activity: LinkHandlerActivity, private val animate: Boolean, private val reportOnly: Boolean) {
    suspend operator fun invoke() {
        if (animate) delay(500)
        val currentItem = activity.mediaViewPager!!.currentItem
        if (reportOnly) {
            activity.mediaAdapter?.animateFadeIn(currentItem)
            return
        }
        // Fades in cards stepping outward from the current item in both directions, one step per tick.
        for (secondary in currentItem until currentItem + 4) {
            // main mirrors secondary across the current item: with current 5, the ticks pair 5/5,
            // 6/4, 7/3 and 8/2.
            val main = currentItem - (secondary - currentItem)
            Logger.error(activity.logTag, "onDownloadSelected: TICK: " + secondary + "  " + main)
            withContext(Dispatchers.Main) {
                if (secondary < activity.mediaCount) activity.mediaAdapter?.animateFadeIn(secondary)
                // On the first tick both indices match, so the current card fades only once.
                if (secondary != main && main >= 0) activity.mediaAdapter?.animateFadeIn(main)
            }
            delay(activity.delayMs)
        }
    }
}
