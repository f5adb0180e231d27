package galtetix.ig.activities

import android.widget.FrameLayout
import app.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.pow

class LinkHandlerActivity{
    private suspend fun CoroutineScope.contractHeightScale() {

        if (heightScale != minScale) {
            val max = 100
            val animTick = 10.0 //ms
            // 101 steps (0 through 100), 10 ms apart, so the contraction takes about one second.
            for (i in 0..max) {
                val dy = i * 0.01
                // Ease-out cubic, so the height moves fast at first and slows near the end; at dy
                // = 0.5, easeDy = 1 - 0.125 = 0.875.
                val easeDy = 1 - (1 - dy).pow(3)
                CoroutineScope(Dispatchers.Main).launch {
                    heightScale =
                        maxScale - ((maxScale - minScale) * easeDy)
                    setViewHeightScales(heightScale)
                }
                delay(animTick.toLong())
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            mediaViewPager?.setPadding(
                (screenWidth * 0.15).toInt(),
                (5 * density).toInt(),
                (screenWidth * 0.15).toInt(),
                (5 * density).toInt()
            )
            // The cast requires mediaViewPager to be set and its layoutParams to be
            // FrameLayout.LayoutParams.
            val layoutParams = mediaViewPager?.layoutParams as FrameLayout.LayoutParams
            layoutParams.height =
                (screenHeight * 0.4 * minScale).toInt()

            mediaViewPager?.layoutParams = layoutParams
        }

    }


    private suspend fun CoroutineScope.onCardsDesaturate(delayOnStart: Boolean) {
        if (delayOnStart) {
            delay(500)
        }
        var midPos = mediaViewPager?.currentItem!!
        for (i in midPos..midPos + 3) {
            val currentTickCenter = i
            // Mirrors the center index around midPos; with midPos = 5 and i = 7 this gives 3, so
            // the effect spreads outward both ways.
            val currentTickCorner = midPos - (i - midPos)
            withContext(Dispatchers.Main) {
                if (currentTickCenter < cardCount) {
                    mediaData?.animateSpotlight(currentTickCenter)
                }
                // Skips the first tick, where both indexes equal midPos, so that card is not
                // animated twice. Also skips indexes below zero.
                if (currentTickCenter != currentTickCorner && currentTickCorner >= 0) {
                    mediaData?.animateSpotlight(currentTickCorner)
                }
            }
            delay(delayMs)
        }
    }

    private suspend fun CoroutineScope.onCardsGradientUp(delayOnStart: Boolean, centerOnly: Boolean) {
        if (delayOnStart) {
            delay(500)
        }
        val midPos = mediaViewPager?.currentItem!!
        if(centerOnly) {
            mediaData?.animateFadeOut(midPos)
        }else {
            for (i in midPos..midPos + 3) {
                val currentTickCenter = i
                val currentTickCorner = midPos - (i - midPos)
                Logger.error(
                    logTag,
                    "onDownloadSelected: TICK: $currentTickCenter  $currentTickCorner"
                )
                withContext(Dispatchers.Main) {
                    if (currentTickCenter < cardCount) {
                        mediaData?.animateFadeOut(currentTickCenter)
                    }
                    if (currentTickCenter != currentTickCorner && currentTickCorner >= 0) {
                        mediaData?.animateFadeOut(currentTickCorner)
                    }
                }
                delay(delayMs)
            }
        }
    }
}
