package app.linkhandler

import android.widget.FrameLayout
import galtetix.ig.activities.LinkHandlerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.pow

/** The mirror of LinkHandlerActivity's contractHeightScale: eases heightScale up to maxScale, then sizes the pager. */
suspend fun expandHeightScale(activity: LinkHandlerActivity) = with(activity) {
    if (heightScale != maxScale) {
        for (i in 0..100) {
            val easeDy = 1 - (1 - i * 0.01).pow(3)
            withContext(Dispatchers.Main) { heightScale = minScale + (maxScale - minScale) * easeDy; setViewHeightScales(heightScale) }
            delay(10)
        }
    }
    withContext(Dispatchers.Main) {
        mediaViewPager?.setPadding((screenWidth * 0.15).toInt(), (5 * density).toInt(), (screenWidth * 0.15).toInt(), (5 * density).toInt())
        val layoutParams = mediaViewPager?.layoutParams as FrameLayout.LayoutParams
        layoutParams.height = (screenHeight * 0.4 * maxScale).toInt()
        mediaViewPager?.layoutParams = layoutParams
    }
}
