/*
 * Plays a looping animation from a GIF asset. The constructor renders the GIF once into a fixed
 * set of bitmaps, and onDraw redraws them over one of three radial-gradient backgrounds built in
 * onMeasure. onDraw turns elapsed time into an eased frame index that can run forward or backward.
 * setCenter, onInternetAvailabilityChange and enterCompactMode move the frame's vertical center
 * and queue direction changes, which onDraw applies only when a cycle wraps. The mode flags pick
 * the background, the alpha ramp and the color filter used during a center move, and onDraw calls
 * invalidate at its end, so drawing repeats continuously.
 */
package galtetix.ig.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.log.Logger;
import app.log.RectUtils;

import java.io.IOException;
import java.io.InputStream;

import lib.common.shared.helpers.CommonUtils;

public class GifView extends View {
    public Movie movie;
    public double duration;

    /**
     * Queues a switch to reversed playback. onDraw applies nextReverse only when the phase wraps
     * to a new cycle, so the visible frame does not jump partway through a cycle.
     */
    public void armDirectionChange() {
        this.directionPending = true;
        this.nextReverse = true;
    }

    public ColorMatrix colorMatrix = new ColorMatrix();
    public int frameCount = 44;
    /**
     * The array is sized from frameCount when the field is initialized, which works because
     * frameCount is declared first. Changing frameCount later does not resize the array, yet the
     * constructor and onDraw index with the new value.
     */
    public Bitmap[] frames = new Bitmap[this.frameCount];

    /**
     * If min exceeds max, Math.max returns at least min, so the result is always max.
     */
    public final double clamp(double val, double min, double max) {
        return Math.min(max, Math.max(min, val));
    }

    public int[] argbComponents(int color) {
        return new int[]{Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
    }

    /**
     * Builds one color stop per whole unit of radius, blending each channel linearly from c1 at
     * the center to c2 at the edge; null positions spread the stops evenly. For example, radius 3
     * with alphas 0 and 255 gives ratios 0, 0.5 and 1 and alphas 0, 127 and 255. The platform
     * requires at least two colors, so radius must be at least 2.
     */
    public RadialGradient createGradient(float x, float y, float radius, int c1, int c2, int[] lolly) {
        int[] colors = new int[((int) radius)];
        int argb1[] = this.argbComponents(c1);
        int argb2[] = this.argbComponents(c2);
        for (int i = 0; i < colors.length; i++) {
            float ratio = ((float) i) / (radius - 1.0f);
            colors[i] = Color.argb(
            ((int) ((((float) argb2[0]) - ((float) argb1[0])) * ratio + ((float) argb1[0]))),
            ((int) ((((float) argb2[1]) - ((float) argb1[1])) * ratio + ((float) argb1[1]))),
            ((int) ((((float) argb2[2]) - ((float) argb1[2])) * ratio + ((float) argb1[2]))),
            ((int) ((((float) argb2[3]) - ((float) argb1[3])) * ratio + ((float) argb1[3]))));
        }
        return new RadialGradient(x, y, radius, colors, null, Shader.TileMode.CLAMP);
    }

    public int yOffset = 0;

    public long startTime;
    public double rectProgress;

    public Rect currentRect = new Rect();
    public Rect sourceRect = new Rect();
    public Rect targetRect = new Rect();
    public Rect fullRect = new Rect();

    public double easeExponent = 1.5;
    public double cycleCount = 3.0d;
    public boolean reverse = false;
    public boolean directionPending = false;
    public boolean nextReverse;
    public int baseAlpha = 160;
    public double radiusRatio = 0.75;
    public double scale = 1.0;
    public boolean fadingOut = false;
    public long fadeStartTime;
    public double fadeProgress;

    /**
     * offlineNotified filters out repeated reports of the same state, so they neither restart the
     * center move nor re-queue a direction change. Going offline queues reversed playback and
     * raises the center to 70% of halfHeight. Coming back online queues forward playback and
     * recenters at halfHeight.
     */
    public void onInternetAvailabilityChange(boolean available) {
        internetAvailable = available;
        if (available) {
            if (connectionState == -1) {
                // connection is back after having been offline
                colorEnabled = false;
                connectionState = 1;
            }
            if (offlineNotified) {
                directionPending = true;
                nextReverse = false;
                setCenter(halfHeight);
                Logger.debug("GifView", "onInternetAvailabilityChange: YES");
                offlineNotified = false;
            }
        } else {
            if (connectionState == 1) {
                // This applies only after an earlier return from offline; on the first offline
                // report, while the state is still 0, colorEnabled keeps its current value.
                colorEnabled = true;
            }
            if (!offlineNotified) {
                armDirectionChange();
                setCenter((int) (halfHeight * 0.7));
                Logger.debug("GifView", "onInternetAvailabilityChange: NO");
                offlineNotified = true;
            }
            connectionState = -1;
        }
    }

    public boolean internetAvailable = true;
    public boolean colorEnabled = true;

    // 0 initial, -1 offline, 1 back online
    public int connectionState = 0;
    public boolean offlineNotified = false;

    /**
     * Speeds the animation up. cycleCount 7 plays the GIF seven times per duration, and an
     * exponent below 1 makes frames change fastest at the cycle ends and slowest near the middle.
     * Also raises the center and queues reversed playback for the next wrap.
     */
    public void enterCompactMode() {
        easeExponent = 0.875;
        cycleCount = 7.0;
        setCenter((int) (halfHeight * 0.7));
        compactMode = true;
        armDirectionChange();
    }

    @SuppressLint({"DrawAllocation"})
    @Override
    public void onDraw(Canvas canvas) {
        frameTime = System.currentTimeMillis();
        canvas.translate(0, yOffset);

        // Timers start lazily on the first frame. setCenter zeroes offsetStartTime, so the next
        // frame restarts the center move from that moment.
        if(startTime == 0L) startTime = System.currentTimeMillis();
        if(offsetStartTime == 0L) offsetStartTime = System.currentTimeMillis();
        // Both progress values ease out over 2000 ms as 1 - (1 - t/2000)^10, clamped to 0..1. At
        // 200 ms this is 1 - 0.9^10, about 0.65, and by 1000 ms it exceeds 0.999.
        rectProgress = 1.0d - Math.pow(clamp(1.0d - (((double) (frameTime - startTime)) / 2000), 0, 1), 10);
        offsetProgress = 1.0d - Math.pow(clamp(1.0d - (((double) (frameTime - offsetStartTime)) / 2000), 0, 1), 10);
        // The shift starts at offsetDelta and reaches targetCenterY - halfHeight when progress is
        // 1. Example: with halfHeight 500, setCenter(350) from rest gives offsetDelta 0 and a
        // shift of -75 at progress 0.5.
        currentOffset = (int) (((double) offsetDelta) + ((double) (targetCenterY - fromCenterY)) * offsetProgress);
        currentRect = RectUtils.offsetY(RectUtils.interpolate(targetRect, sourceRect, rectProgress), currentOffset);
        // Alpha and the color filter change only while a move is running. Once offsetProgress
        // reaches exactly 1 this block is skipped, and the values from the last earlier frame stay
        // in effect.
        if (offsetProgress != 1.0d) {
            if (compactMode || busy || !internetAvailable || stretchY) {
                alpha = (int) (offsetProgress * 255d);
            } else if (this.altMode || this.resetFilter) {
                alpha = (int) (offsetProgress * 255d);
            } else {
                // Ramps from baseAlpha up to 255; with baseAlpha 160 and progress 0.5 this gives
                // 160 + 95 × 0.5 = 207.
                alpha = (int) ((((double) baseAlpha) + (255 - baseAlpha) * offsetProgress));
            }
            // setCascale takes red, green, blue and alpha factors, so this branch multiplies red
            // from 1 up to 26 as the move progresses. The branches are checked in order, and only
            // the first matching flag applies.
            if (compactMode) {
                colorMatrix.setScale(((float) (1.0f + offsetProgress * 25.0f)), 1.0f, 1.0f, 1.0f);
                framePaint.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
            } else if (this.resetFilter) {
                colorMatrix.setScale(1.0f, 1.0f, 1.0f, 1.0f);
                framePaint.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
            } else if (!internetAvailable) {
                // Desaturates from full color to grayscale while offline.
                colorMatrix.setSaturation((float) (1d - offsetProgress));
                framePaint.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
            } else if (stretchY) {
                colorMatrix.setScale(1.0f, 1.0f, ((float) (1.0f + offsetProgress * 25.0f)), 1.0f);
                framePaint.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
            } else if (stretchBoth) {
                colorMatrix.setScale(((float) (1.0f + offsetProgress * 25.0f)), 1.0f, ((float) (1.0f + offsetProgress * 25.0f)), 1.0f);
                framePaint.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
            } else if (shrinkMode) {
                // Runs the red and blue scales backward, from 26 down to 1.
                colorMatrix.setScale(((float) (26.0f - offsetProgress * 25.0f)), 1.0f, ((float) (26.0f - offsetProgress * 25.0f)), 1.0f);
                framePaint.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
            } else {
                if (!colorEnabled) {
                    // Brings back color from grayscale after a return online, because
                    // onInternetAvailabilityChange clears colorEnabled.
                    colorMatrix.setSaturation((float) offsetProgress);
                    framePaint.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
                }
            }
        }

        if (animationStart == 0L) {
            animationStart = frameTime;
        }

        // This fallback keeps the phase below from being computed modulo zero when the decoded
        // movie reports no duration.
        if (duration == 0) {
            duration = 1000;
        }

        // Set on every frame so that a fade-out below can override it.
        backgroundPaint.setAlpha(alpha);

        if (fadingOut) {
            if (fadeStartTime == 0L) fadeStartTime = System.currentTimeMillis();
            // Eases out over 350 ms as 1 - (1 - t/350)^5 and drives both paints from 255 down to
            // 0.
            fadeProgress = 1.0d - Math.pow(clamp(1.0d - (((double) (frameTime - fadeStartTime)) / 350), 0, 1), 5);
            framePaint.setAlpha((int) ((1.0d - fadeProgress) * 255.0d));
            backgroundPaint.setAlpha((int) ((1.0d - fadeProgress) * 255.0d));
        }

        // The modulo is applied before the final multiply, so phase is (elapsed mod
        // duration/cycleCount) × cycleCount, which sweeps 0 up to duration cycleCount times per
        // duration. Example: duration 1000, cycleCount 3, elapsed 500 ms gives 500 mod 333.3 =
        // 166.7, times 3 = 500.
        phase = (int) (((double) (frameTime - animationStart) % (this.duration / cycleCount) * cycleCount));

        // A phase smaller than the last frame's means the cycle wrapped, and that is the only
        // point where a queued direction takes effect.
        if (prevPhase > phase && directionPending) {
            reverse = nextReverse;
            directionPending = false;
        }
        // The raw phase, before easing below replaces it, is what the next frame compares with.
        prevPhase = phase;

        // ease the playback position towards and away from the middle of the cycle
        easedProgress = phase / duration;
        // Both halves fall continuously from 1 to 0 and meet at 0.5 at mid-cycle. Example:
        // exponent 1.5 and phase at a quarter of duration give 0.5^1.5 ≈ 0.354, so (1 - 0.354)/2 +
        // 0.5 ≈ 0.823.
        if (easedProgress <= 0.5) {
            easedProgress = clamp((double)phase/(duration/2.0), (double)0, 1.0);
            easedProgress = (1.0 - Math.pow(easedProgress, easeExponent));
            easedProgress = 0.5 + easedProgress/2;
        } else {
            easedProgress = clamp((phase-duration/2.0)/(duration/2.0),0,1.0);
            easedProgress = Math.pow((1-easedProgress),easeExponent);
            easedProgress = easedProgress/2;
        }
        // Forward playback inverts the falling curve so the frame index climbs. For example, 0.823
        // becomes phase 0.177 × duration, which is frame index 7 of 0..43.
        if (reverse) {
            phase = (int) (easedProgress * duration);
        } else {
            phase = (int) ((1.0d - easedProgress) * duration);
        }
        // The backdrop is a full-view bitmap, shifted so its vertical center follows
        // currentRect's.
        if (compactMode || busy || !internetAvailable || stretchY || stretchBoth || resetFilter) {
            canvas.drawBitmap(baseFrame, null, RectUtils.offsetY(fullRect, currentRect.centerY() - halfHeight), backgroundPaint);
        } else {
            if (this.altMode) {
                canvas.drawBitmap(glowFrame, null, RectUtils.offsetY(fullRect, currentRect.centerY() - halfHeight), backgroundPaint);
            } else {
                canvas.drawBitmap(shadeFrame, null, RectUtils.offsetY(fullRect, currentRect.centerY() - halfHeight), backgroundPaint);
            }
        }
        // Maps phase 0..duration onto indices 0..frameCount-1. The index stays in range because
        // easedProgress is clamped to 0..1.
        canvas.drawBitmap(frames[((int) ((((double) phase) / duration) * (this.frameCount - 1)))], null, currentRect, framePaint);
        // Requests the next draw right away, which keeps the animation running for as long as the
        // view is drawn.
        this.invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        viewWidth = MeasureSpec.getSize(widthSpec);
        viewHeight = MeasureSpec.getSize(heightSpec);
        halfHeight = viewHeight / 2;
        halfWidth = viewWidth / 2;
        setMeasuredDimension(viewWidth, viewHeight);
        // Both centers are reset to halfHeight, so setCenter below starts from a known target.
        fromCenterY = halfHeight;
        targetCenterY = halfHeight;
        Logger.debug("GifView", "onMeasure: " + viewHeight + " " + viewWidth + " " + (double) 0);

        // A view measured while compact, busy, offline or reset starts with its center raised to
        // 70% of halfHeight.
        if (compactMode || busy || !internetAvailable || resetFilter) {
            setCenter((int) (halfHeight * 0.7));
        } else {
            setCenter(halfHeight);
        }

        // The first top and bottom values are overwritten below. The final source rect is a square
        // with side viewWidth × radiusRatio, centered on the view. Example: width 1000 and height
        // 2000 give left 125, right 875, top 625 and bottom 1375.
        sourceRect.top = 0;
        sourceRect.bottom = (int) (((double) viewHeight) * 0.4d);
        sourceRect.left = (int) (((double) halfWidth) - ((double) halfWidth) * radiusRatio);
        sourceRect.right = (int) (((double) halfWidth) + ((double) halfWidth) * radiusRatio);
        sourceRect.top = (int) (((double) halfHeight) - sourceRect.width() * 0.5d);
        sourceRect.bottom = (int) (((double) halfHeight) + sourceRect.width() * 0.5d);


        targetRect.top = (int) CommonUtils.subtractScaled(sourceRect.height(), 0.1, 0.5, sourceRect.centerY());
        targetRect.bottom = (int) CommonUtils.addScaled(sourceRect.height(), 0.1, 0.5, sourceRect.centerY());
        targetRect.left = (int) CommonUtils.subtractScaled(sourceRect.width(), 0.1, 0.5, sourceRect.centerX());
        targetRect.right = (int) CommonUtils.addScaled(sourceRect.width(), 0.1, 0.5, sourceRect.centerX());

        fullRect.left = 0;
        fullRect.right = viewWidth;
        fullRect.top = 0;
        fullRect.bottom = viewHeight;

        // currentRect shares the targetRect object here until onDraw reassigns it on every frame.
        currentRect = targetRect;

        radius = viewWidth * 0.5 * scale;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Three full-view backgrounds are rendered on each measure. baseFrame is a translucent red
        // radial glow, glowFrame is black at the center fading to transparent white, and
        // shadeFrame is built from two transparent colors, so it paints nothing visible.
        baseFrame = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        glowFrame = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        shadeFrame = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        gradientPaint.setShader(new RadialGradient(halfWidth, currentRect.centerY(), (float) (viewWidth * 0.5 * scale), 0x66FF0000, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        bitmapCanvas = new Canvas(baseFrame);
        bitmapCanvas.drawCircle(halfWidth, halfHeight, (float) radius, gradientPaint);

        gradientPaint.setShader(createGradient(halfWidth, currentRect.centerY(), (float) (viewWidth * 0.5 * scale), Color.BLACK, 0x00FFFFFF, null));
        bitmapCanvas = new Canvas(glowFrame);
        bitmapCanvas.drawCircle(halfWidth, halfHeight, (float) radius, gradientPaint);

        gradientPaint.setShader(createGradient(halfWidth, currentRect.centerY(), (float) (viewWidth * 0.5 * scale), Color.TRANSPARENT, Color.TRANSPARENT, null));
        bitmapCanvas = new Canvas(shadeFrame);
        bitmapCanvas.drawCircle(halfWidth, halfHeight, (float) radius, gradientPaint);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * If a move is still under way, meaning currentRect's center is not yet at the target, the new
     * move starts from where the rect is now; otherwise it starts from the previous target.
     * offsetDelta records that start relative to halfHeight, and zeroing offsetStartTime makes
     * onDraw restart its 2000 ms timer.
     */
    public void setCenter(int centerY) {
        if (currentRect.centerY() != targetCenterY) {
            fromCenterY = currentRect.centerY();
            offsetDelta = currentRect.centerY() - halfHeight;
            targetCenterY = centerY;
        } else {
            offsetDelta = targetCenterY - halfHeight;
            fromCenterY = targetCenterY;
            targetCenterY = centerY;
        }
        offsetStartTime = 0L;
        Logger.error("GifView", fromCenterY + " -> " + targetCenterY);
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    public long animationStart = 0;
    public long frameTime;
    public int phase = 0;
    public int prevPhase;
    public double easedProgress;
    public int alpha = 160;

    public int viewHeight;
    public int viewWidth;
    public int halfHeight;
    public int halfWidth;

    public Bitmap shadeFrame;
    public Bitmap glowFrame;
    public Bitmap baseFrame;

    public Canvas bitmapCanvas;
    public Canvas frameCanvas;
    public Paint backgroundPaint;
    public int targetCenterY;
    public int fromCenterY;
    public int currentOffset;
    public int offsetDelta;
    public long offsetStartTime;
    public double offsetProgress;
    public double radius;
    public Paint framePaint;
    public Paint blackPaint;
    public Paint gradientPaint;

    public boolean compactMode = false;

    public boolean resetFilter = false;

    public boolean stretchY = false;

    public boolean stretchBoth = false;

    /**
     *  Draws the glow background instead of the shade background.
     */
    public boolean altMode = false;

    public boolean shrinkMode = false;

    public boolean busy = false;

    /**
     * Decodes the GIF asset once and renders frameCount evenly spaced frames. Frame i is taken at
     * duration × i/(frameCount - 1), so the first and last frames fall at 0 and at duration. If
     * opening the asset throws an IOException, the exception is only printed, duration stays 0 and
     * frames keeps its null entries.
     */
    public GifView(Context context, AttributeSet attributes) {
        super(context, attributes);
        // Saturation 1.15 makes the frames slightly more colorful until a center move in onDraw
        // replaces the filter.
        colorMatrix.setSaturation(1.15f);
        Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.framePaint = framePaint;
        framePaint.setColor(Color.WHITE);
        this.framePaint.setFilterBitmap(true);
        this.framePaint.setAntiAlias(true);
        this.framePaint.setDither(true);
        this.framePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.framePaint.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
        Paint blackPaint = new Paint();
        this.blackPaint = blackPaint;
        blackPaint.setColor(Color.BLACK);
        this.blackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.blackPaint.setAntiAlias(true);
        Paint gradientPaint = new Paint();
        this.gradientPaint = gradientPaint;
        gradientPaint.setColor(Color.WHITE);
        this.gradientPaint.setAntiAlias(true);
        this.gradientPaint.setDither(true);
        this.gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // Copies gradientPaint's settings before alpha and color are overridden; gradientPaint has
        // no shader yet at this point.
        this.backgroundPaint = new Paint(this.gradientPaint);
        this.backgroundPaint.setAlpha(0xFF);
        this.backgroundPaint.setColor(Color.BLACK);
        this.backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.backgroundPaint.setAntiAlias(true);
        try (InputStream gif = context.getResources().getAssets().open("loading_gif.gif")) {
            movie = Movie.decodeStream(gif);
            duration = movie.duration();
            for (int i = 0; i < frameCount; i++) {
                frames[i] = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
                frameCanvas = new Canvas(frames[i]);
                double offset = (i) / ((frameCount - 1) * 1.0);
                movie.setTime((int) (duration * offset));
                movie.draw(frameCanvas, 0.0f, 0.0f);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
