/*
 * Runs the intro of the activity's moving gradient: it marks the intro as running on the main
 * thread, waits two seconds, pre-renders every bitmap the gradient draws on a background
 * dispatcher, then returns to the main thread to reset the sync and animation state. One Canvas,
 * blurCanvas, is reused for every target via setBitmap, so each drawing step only affects the
 * bitmap attached just before it.
 */
package app.linkhandler

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.text.Layout
import android.text.StaticLayout
import app.carousel.LoginAnimationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import galtetix.ig.activities.AuthenticationActivity

internal class GradientAnimationCoroutine(private val activity: AuthenticationActivity) {
    /**
     * The intro flag is set on Main before the delay, the heavy bitmap work runs off the main
     * thread, and the closing flag changes are posted back to Main only after every bitmap field
     * is assigned.
     */
    suspend fun invokeSuspend() {
        withContext(Dispatchers.Main) {
            AuthenticationActivity.getMovingGradient(activity).introRunning = true
        }
        LoginAnimationView.starRows
        delay(2000L)
        withContext(Dispatchers.Default) {
            buildGradientBitmaps()
        }
    }

    // Pre-renders the blurred shapes, the title text and the lock icon into bitmaps.
    private suspend fun buildGradientBitmaps() {
        val movingGradient = AuthenticationActivity.getMovingGradient(activity)
        // These bitmaps are squares with side viewHeight / 4; for viewHeight 800 that is 200 by
        // 200, and the circle below sits at (100, 100) with radius 50.
        movingGradient.circleBitmap = Bitmap.createBitmap(
            movingGradient.viewHeight / 4,
            movingGradient.viewHeight / 4,
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas = Canvas(movingGradient.circleBitmap)
        movingGradient.blurCanvas.drawColor(Color.BLACK)
        val viewHeightF = movingGradient.viewHeight.toFloat()
        movingGradient.blurCanvas.drawCircle(
            viewHeightF / 8.0f,
            viewHeightF / 8.0f,
            viewHeightF / 16.0f,
            movingGradient.fillPaint
        )
        // The blurred copy returned by blurBitmap replaces the sharp one, so later readers of
        // circleBitmap only see the blurred result.
        movingGradient.circleBitmap = movingGradient.blurBitmap(movingGradient.circleBitmap, 100)
        movingGradient.ringBitmap = Bitmap.createBitmap(
            movingGradient.viewHeight / 4,
            movingGradient.viewHeight / 4,
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.ringBitmap)
        movingGradient.blurCanvas.drawColor(Color.BLACK)
        // Half the bitmap side, so the ring is centered in the viewHeight / 4 square.
        val ringCenter = movingGradient.viewHeight / 8.0f
        movingGradient.blurCanvas.drawCircle(
            ringCenter,
            ringCenter,
            movingGradient.ringRadius.toFloat(),
            movingGradient.circlePaint
        )
        movingGradient.gradientBitmap = Bitmap.createBitmap(
            movingGradient.viewWidth,
            movingGradient.viewWidth,
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.gradientBitmap)
        // The whole gradientBitmap is filled with gradientPaint's current shader, which must
        // happen before that shader is replaced below; swapping the order would paint this bitmap
        // with the new LinearGradient instead.
        movingGradient.blurCanvas.drawPaint(movingGradient.gradientPaint)
        movingGradient.shaderBitmap = Bitmap.createBitmap(
            movingGradient.viewHeight / 4,
            movingGradient.viewHeight / 4,
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.shaderBitmap)
        val shaderSize = (movingGradient.viewHeight / 4).toDouble()
        // The horizontal gradient runs from side / 3.5 to side * 3.5 / 4; for a side of 200 that
        // is from about 57.1 to 175 px, clamped outside that span.
        movingGradient.gradientPaint.setShader(
            LinearGradient(
                (shaderSize / 3.5).toFloat(),
                0.0f,
                (shaderSize * 3.5).toFloat() / 4.0f,
                0.0f,
                movingGradient.gradientColors,
                movingGradient.gradientStops,
                Shader.TileMode.CLAMP
            )
        )
        val shaderBitmapSize = movingGradient.viewHeight / 4.0f
        movingGradient.blurCanvas.drawCircle(
            shaderBitmapSize / 2.0f,
            shaderBitmapSize / 2.0f,
            shaderBitmapSize / 4.0f,
            movingGradient.gradientPaint
        )
        movingGradient.shaderBitmap = movingGradient.blurBitmap(movingGradient.shaderBitmap, 400)
        movingGradient.welcomeLayout = StaticLayout(
            movingGradient.titleText,
            movingGradient.titleTextPaint,
            movingGradient.viewWidth - movingGradient.textPadding,
            Layout.Alignment.ALIGN_NORMAL,
            1.25f,
            0.0f,
            false
        )
        // The text bitmap is one line taller than the laid-out text, counted in text size: a text
        // size of 48 with two lines gives a height of 144.
        movingGradient.textBitmap = Bitmap.createBitmap(
            movingGradient.viewWidth,
            (movingGradient.titleTextPaint.getTextSize() * (movingGradient.welcomeLayout.getLineCount() + 1)).toInt(),
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.textBitmap)
        movingGradient.welcomeLayout.draw(movingGradient.blurCanvas)
        val waveBodyHeight = (movingGradient.viewHeight / 4).toDouble()
        val waveWidth = (waveBodyHeight / movingGradient.aspectRatio).toInt()
        val waveScale = movingGradient.scaleFactor
        val waveHandleHeight = movingGradient.lockHandleHeight
        // The height is the body height plus the scaled handle height plus 0.075 times the raw
        // handle height; with viewHeight 800, lockHandleHeight 40 and scaleFactor 1.5 it is 200 +
        // 60 + 3 = 263.
        movingGradient.waveBitmap = Bitmap.createBitmap(
            waveWidth,
            (waveBodyHeight + (waveHandleHeight * waveScale) + (0.275 * waveHandleHeight) - (waveHandleHeight * 0.2)).toInt(),
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.waveBitmap)
        movingGradient.blurCanvas.drawColor(Color.TRANSPARENT)
        val lockWidth = (movingGradient.viewHeight / 4) / movingGradient.aspectRatio
        val handleInset = (lockWidth - (movingGradient.lockHandleWidth * movingGradient.scaleFactor)) / 2.0
        // The handle is centered horizontally: with a lock width of 250 and a scaled handle width
        // of 150, the inset is 50, giving left 50 and right 200.
        movingGradient.lockHandleBounds.left = handleInset.toInt()
        movingGradient.lockHandleBounds.top = 0
        movingGradient.lockHandleBounds.right = (lockWidth - handleInset).toInt()
        movingGradient.lockHandleBounds.bottom = (movingGradient.lockHandleHeight * movingGradient.scaleFactor).toInt()
        movingGradient.lockInnerBounds.left = 0
        // The body is pinned to the bottom of the wave bitmap, so in the 263-high example it spans
        // rows 63 to 263 and the handle fills the space above.
        movingGradient.lockInnerBounds.top = movingGradient.waveBitmap.getHeight() - (movingGradient.viewHeight / 4)
        movingGradient.lockInnerBounds.right = ((movingGradient.viewHeight / 4) / movingGradient.aspectRatio).toInt()
        movingGradient.lockInnerBounds.bottom = movingGradient.waveBitmap.getHeight()
        // The connector hangs from the bottom of the handle and is right-aligned with it,
        // extending left by its scaled width.
        movingGradient.lockConnectorBounds.right = movingGradient.lockHandleBounds.right
        movingGradient.lockConnectorBounds.top = movingGradient.lockHandleBounds.bottom
        movingGradient.lockConnectorBounds.left = (movingGradient.lockConnectorBounds.right - (movingGradient.lockConnectorWidth * movingGradient.scaleFactor)).toInt()
        movingGradient.lockConnectorBounds.bottom = ((movingGradient.lockConnectorHeight * movingGradient.scaleFactor) + movingGradient.lockConnectorBounds.top).toInt()
        // handleBounds spans from the top of the handle to the bottom of the body across the full
        // body width, so the gradient drawn into it covers the whole lock.
        movingGradient.handleBounds.top = movingGradient.lockHandleBounds.top
        movingGradient.handleBounds.right = movingGradient.lockInnerBounds.right
        movingGradient.handleBounds.bottom = movingGradient.lockInnerBounds.bottom
        movingGradient.handleBounds.left = movingGradient.lockInnerBounds.left
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockHandleBitmap,
            null,
            movingGradient.lockHandleBounds,
            movingGradient.iconPaint
        )
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockInnerBitmap,
            null,
            movingGradient.lockInnerBounds,
            movingGradient.iconPaint
        )
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockConnectorBitmap,
            null,
            movingGradient.lockConnectorBounds,
            movingGradient.iconPaint
        )
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.gradientBitmap,
            null,
            movingGradient.handleBounds,
            movingGradient.wanderPaint
        )
        // The ring is centered across the body width and viewHeight / 8 above the bitmap bottom,
        // which is about the middle of the body of height viewHeight / 4.
        movingGradient.blurCanvas.drawCircle(
            movingGradient.lockInnerBounds.width() / 2.0f,
            movingGradient.waveBitmap.getHeight() - (movingGradient.viewHeight / 8.0f),
            movingGradient.ringRadius.toFloat(),
            movingGradient.circlePaint
        )
        // The highlight dot is moved right of that center by viewHeight / 17 plus its radius, and
        // up from the body middle by the body height / 4.25 plus its radius.
        movingGradient.blurCanvas.drawCircle(
            (movingGradient.lockInnerBounds.width() / 2.0f + (movingGradient.viewHeight / 4.0f / 4.25f) + movingGradient.dotRadius).toFloat(),
            ((movingGradient.waveBitmap.getHeight() - (movingGradient.lockInnerBounds.height() / 2.0f)) - (movingGradient.lockInnerBounds.height() / 4.25f) - movingGradient.dotRadius).toFloat(),
            movingGradient.dotRadius.toFloat(),
            movingGradient.highlightPaint
        )
        val glowBodyHeight = (movingGradient.viewHeight / 4).toDouble()
        val glowWidth = (glowBodyHeight / movingGradient.aspectRatio).toInt()
        val glowScale = movingGradient.scaleFactor
        val glowHandleHeight = movingGradient.lockHandleHeight
        // Same size formula as waveBitmap, so the lock bounds computed above fit this bitmap as
        // well.
        movingGradient.glowBitmap = Bitmap.createBitmap(
            glowWidth,
            (glowBodyHeight + (glowScale * glowHandleHeight) + (0.275 * glowHandleHeight) - (glowHandleHeight * 0.2)).toInt(),
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.glowBitmap)
        movingGradient.blurCanvas.drawColor(Color.TRANSPARENT)
        // Handle and connector are drawn at alpha 100 out of 255 for a faint outline.
        movingGradient.iconPaint.setAlpha(100)
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockHandleBitmap,
            null,
            movingGradient.lockHandleBounds,
            movingGradient.iconPaint
        )
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockConnectorBitmap,
            null,
            movingGradient.lockConnectorBounds,
            movingGradient.iconPaint
        )
        // DST_OUT at full alpha erases the faint strokes wherever the body image has opaque
        // pixels, then ADD at alpha 100 draws the body back on top additively, so these setter
        // calls must stay in this order.
        movingGradient.iconPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_OUT))
        movingGradient.iconPaint.setAlpha(255)
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockInnerBitmap,
            null,
            movingGradient.lockInnerBounds,
            movingGradient.iconPaint
        )
        movingGradient.iconPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.ADD))
        movingGradient.iconPaint.setAlpha(100)
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockInnerBitmap,
            null,
            movingGradient.lockInnerBounds,
            movingGradient.iconPaint
        )
        // The ring uses circlePaint, so the xfermode changes on iconPaint do not affect it.
        movingGradient.blurCanvas.drawCircle(
            movingGradient.lockInnerBounds.width() / 2.0f,
            movingGradient.waveBitmap.getHeight() - (movingGradient.viewHeight / 8.0f),
            movingGradient.ringRadius.toFloat(),
            movingGradient.circlePaint
        )
        movingGradient.iconPaint.setAlpha(255)
        movingGradient.waveBitmap.getHeight()
        movingGradient.waveBitmap.getWidth()
        // Sync is marked running and not failed, the animation offset restarts at zero, the
        // overlay starts fully transparent and wandering is turned off.
        withContext(Dispatchers.Main) {
            val gradient = AuthenticationActivity.getMovingGradient(activity)
            gradient.syncRunning = true
            gradient.syncFailed = false
            gradient.animationOffset = 0L
            gradient.overlayPaint.setAlpha(0)
            gradient.wanderEnabled = false
        }
    }
}
