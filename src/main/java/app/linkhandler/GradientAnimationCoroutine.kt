package app.linkhandler

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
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
     * introRunning is set on the main thread, then the bitmaps are built on Dispatchers.Default
     * after a 2000 ms delay.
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
        movingGradient.circleBitmap = Bitmap.createBitmap(
            movingGradient.viewHeight / 4,
            movingGradient.viewHeight / 4,
            Bitmap.Config.ARGB_8888
        )
        // One canvas is reused for every bitmap through setBitmap, so each draw lands on the
        // bitmap set most recently.
        movingGradient.blurCanvas = Canvas(movingGradient.circleBitmap)
        movingGradient.blurCanvas.drawColor(Color.BLACK)
        // Example: viewHeight 1600 gives a 400x400 bitmap with a circle of radius 100 centred at
        // (200, 200).
        val f = movingGradient.viewHeight.toFloat()
        movingGradient.blurCanvas.drawCircle(
            f / 8.0f,
            f / 8.0f,
            f / 16.0f,
            movingGradient.fillPaint
        )
        // blurBitmap's result replaces circleBitmap, and the canvas is moved to ringBitmap next.
        movingGradient.circleBitmap = movingGradient.blurBitmap(movingGradient.circleBitmap, 100)
        movingGradient.ringBitmap = Bitmap.createBitmap(
            movingGradient.viewHeight / 4,
            movingGradient.viewHeight / 4,
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.ringBitmap)
        movingGradient.blurCanvas.drawColor(Color.BLACK)
        val f2 = movingGradient.viewHeight / 8.0f
        movingGradient.blurCanvas.drawCircle(
            f2,
            f2,
            movingGradient.ringRadius.toFloat(),
            movingGradient.circlePaint
        )
        movingGradient.gradientBitmap = Bitmap.createBitmap(
            movingGradient.viewWidth,
            movingGradient.viewWidth,
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.gradientBitmap)
        // This fills gradientBitmap with gradientPaint's current shader; the shader is replaced
        // below, and only later draws use the new one.
        movingGradient.blurCanvas.drawPaint(movingGradient.gradientPaint)
        movingGradient.shaderBitmap = Bitmap.createBitmap(
            movingGradient.viewHeight / 4,
            movingGradient.viewHeight / 4,
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.shaderBitmap)
        // Example: a 400 px square gives a horizontal gradient from about 114.3 to 350 px.
        val viewHeight = (movingGradient.viewHeight / 4).toDouble()
        movingGradient.gradientPaint.setShader(
            LinearGradient(
                (viewHeight / 3.5).toFloat(),
                0.0f,
                (viewHeight * 3.5).toFloat() / 4.0f,
                0.0f,
                movingGradient.gradientColors,
                movingGradient.gradientStops,
                Shader.TileMode.CLAMP
            )
        )
        // Example: a 400 px bitmap gets a circle of radius 100 at its centre, before a blur of
        // 400.
        val viewHeight2 = movingGradient.viewHeight / 4.0f
        movingGradient.blurCanvas.drawCircle(
            viewHeight2 / 2.0f,
            viewHeight2 / 2.0f,
            viewHeight2 / 4.0f,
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
        // Height is one text size per laid-out line plus one spare; for example, 48 px text on 3
        // lines gives 192 px.
        movingGradient.textBitmap = Bitmap.createBitmap(
            movingGradient.viewWidth,
            (movingGradient.titleTextPaint.getTextSize() * (movingGradient.welcomeLayout.getLineCount() + 1)).toInt(),
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.textBitmap)
        movingGradient.welcomeLayout.draw(movingGradient.blurCanvas)
        val viewHeight3 = (movingGradient.viewHeight / 4).toDouble()
        // Width is a quarter of the view height divided by aspectRatio. Height is that quarter
        // plus the scaled handle height plus 0.075 of the handle height; for example, 400 + 150 +
        // 7.5 gives 557.
        val i5 = (viewHeight3 / movingGradient.aspectRatio).toInt()
        val d = movingGradient.scaleFactor
        val d2 = movingGradient.lockHandleHeight
        movingGradient.waveBitmap = Bitmap.createBitmap(
            i5,
            (viewHeight3 + (d2 * d) + (0.275 * d2) - (d2 * 0.2)).toInt(),
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.waveBitmap)
        movingGradient.blurCanvas.drawColor(0)
        val rect = movingGradient.lockHandleBounds
        val viewHeight4 = (movingGradient.viewHeight / 4) / movingGradient.aspectRatio
        // Centres the scaled handle horizontally at the top of the wave bitmap.
        val d3 = (viewHeight4 - (movingGradient.lockHandleWidth * movingGradient.scaleFactor)) / 2.0
        rect.left = d3.toInt()
        rect.top = 0
        rect.right = (viewHeight4 - d3).toInt()
        rect.bottom = (movingGradient.lockHandleHeight * movingGradient.scaleFactor).toInt()
        val rect2 = movingGradient.lockInnerBounds
        rect2.left = 0
        // The inner lock body fills the bottom quarter-view-height of the bitmap, across its full
        // width.
        rect2.top = movingGradient.waveBitmap.getHeight() - (movingGradient.viewHeight / 4)
        val rect3 = movingGradient.lockInnerBounds
        rect3.right = ((movingGradient.viewHeight / 4) / movingGradient.aspectRatio).toInt()
        movingGradient.lockInnerBounds.bottom = movingGradient.waveBitmap.getHeight()
        val rect4 = movingGradient.lockConnectorBounds
        rect4.right = movingGradient.lockHandleBounds.right
        val rect5 = movingGradient.lockConnectorBounds
        val rect6 = movingGradient.lockHandleBounds
        rect5.top = rect6.bottom
        // The connector is right-aligned with the handle and starts where the handle ends.
        rect5.left = (rect5.right - (movingGradient.lockConnectorWidth * movingGradient.scaleFactor)).toInt()
        val rect7 = movingGradient.lockConnectorBounds
        val rect8 = movingGradient.lockHandleBounds
        rect7.bottom = ((movingGradient.lockConnectorHeight * movingGradient.scaleFactor) + rect7.top).toInt()
        val rect9 = movingGradient.handleBounds
        // handleBounds spans from the handle's top down to the bottom of the inner lock, at the
        // inner lock's width; the gradient is drawn through it.
        rect9.top = rect8.top
        val rect10 = movingGradient.lockInnerBounds
        rect9.right = rect10.right
        rect9.bottom = rect10.bottom
        rect9.left = rect10.left
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockHandleBitmap,
            null as Rect?,
            movingGradient.lockHandleBounds,
            movingGradient.iconPaint
        )
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockInnerBitmap,
            null as Rect?,
            movingGradient.lockInnerBounds,
            movingGradient.iconPaint
        )
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockConnectorBitmap,
            null as Rect?,
            movingGradient.lockConnectorBounds,
            movingGradient.iconPaint
        )
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.gradientBitmap,
            null as Rect?,
            movingGradient.handleBounds,
            movingGradient.wanderPaint
        )
        // Centred in the inner lock square, since that square's middle lies viewHeight/8 above the
        // bitmap bottom.
        movingGradient.blurCanvas.drawCircle(
            movingGradient.lockInnerBounds.width() / 2.0f,
            movingGradient.waveBitmap.getHeight() - (movingGradient.viewHeight / 8.0f),
            movingGradient.ringRadius.toFloat(),
            movingGradient.circlePaint
        )
        movingGradient.blurCanvas.drawCircle(
            (movingGradient.lockInnerBounds.width() / 2.0f + (movingGradient.viewHeight / 4.0f / 4.25f) + movingGradient.dotRadius).toFloat(),
            ((movingGradient.waveBitmap.getHeight() - (movingGradient.lockInnerBounds.height() / 2.0f)) - (movingGradient.lockInnerBounds.height() / 4.25f) - movingGradient.dotRadius).toFloat(),
            movingGradient.dotRadius.toFloat(),
            movingGradient.highlightPaint
        )
        val viewHeight5 = (movingGradient.viewHeight / 4).toDouble()
        val i6 = (viewHeight5 / movingGradient.aspectRatio).toInt()
        val d4 = movingGradient.scaleFactor
        val d5 = movingGradient.lockHandleHeight
        // The glow bitmap uses the same size formula as waveBitmap, so lockHandleBounds and
        // lockInnerBounds computed above fit it too.
        movingGradient.glowBitmap = Bitmap.createBitmap(
            i6,
            (viewHeight5 + (d4 * d5) + (0.275 * d5) - (d5 * 0.2)).toInt(),
            Bitmap.Config.ARGB_8888
        )
        movingGradient.blurCanvas.setBitmap(movingGradient.glowBitmap)
        movingGradient.blurCanvas.drawColor(0)
        movingGradient.iconPaint.setAlpha(100)
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockHandleBitmap,
            null as Rect?,
            movingGradient.lockHandleBounds,
            movingGradient.iconPaint
        )
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockConnectorBitmap,
            null as Rect?,
            movingGradient.lockConnectorBounds,
            movingGradient.iconPaint
        )
        // DST_OUT punches the inner lock shape out of the translucent handle and connector; ADD
        // then adds it back at alpha 100.
        movingGradient.iconPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_OUT))
        movingGradient.iconPaint.setAlpha(255)
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockInnerBitmap,
            null as Rect?,
            movingGradient.lockInnerBounds,
            movingGradient.iconPaint
        )
        movingGradient.iconPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.ADD))
        movingGradient.iconPaint.setAlpha(100)
        movingGradient.blurCanvas.drawBitmap(
            movingGradient.lockInnerBitmap,
            null as Rect?,
            movingGradient.lockInnerBounds,
            movingGradient.iconPaint
        )
        movingGradient.blurCanvas.drawCircle(
            movingGradient.lockInnerBounds.width() / 2.0f,
            movingGradient.waveBitmap.getHeight() - (movingGradient.viewHeight / 8.0f),
            movingGradient.ringRadius.toFloat(),
            movingGradient.circlePaint
        )
        // iconPaint's alpha goes back to 255 after the glow passes.
        movingGradient.iconPaint.setAlpha(255)
        movingGradient.waveBitmap.getHeight()
        movingGradient.waveBitmap.getWidth()
        // The sync state is switched on the main thread only after every bitmap above exists, so
        // the view never draws with syncRunning set and bitmaps missing.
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
