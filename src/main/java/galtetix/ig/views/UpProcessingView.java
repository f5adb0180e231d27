/*
 * Draws an animated processing indicator: a rounded pill holding the input image and up to three
 * stacked extra thumbnails, a percentage label, a drifting tinted background bitmap, a logo, and
 * either a counter or a close button. The ImageLoaderCallback methods only update fields such as
 * colors, counts, texts and flags, while onDraw reads those fields on every frame and ends with
 * invalidate(), so the view redraws continuously. Fades are driven by elapsed time from
 * startTimeMillis and finishStartTimeMillis rather than by frame counts. onMeasure stores the view
 * size and calls updateLayout, which setImages also calls, so geometry is only meaningful after a
 * measure pass. An error swaps the pill for a widening red one for finishDurationMs, then runs the
 * normal finish path.
 */
package galtetix.ig.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.callback.ImageLoaderCallback;
import app.callback.PausableMedia;
import app.callback.TickListener;
import app.log.Logger;
import app.log.RectFStore;
import app.media2.InternetAvailability;

import androidx.core.content.res.ResourcesCompat;
import androidx.palette.graphics.Palette;

import galtetix.ig.R;

import java.util.List;
import java.util.Random;

public class UpProcessingView extends View implements ImageLoaderCallback {
    public PausableMedia listener;
    public TickListener controlCallback;
    /**
     * centerY and halfWidth come from onMeasure; bgWidth is ten times the view height and bgHeight
     * ten times the view width; offset, target and shake values move the background bitmap in
     * onDraw.
     */
    public int centerY, bgWidth, bgHeight, viewWidth, viewHeight, shakeDx, shakeDy, offsetX, offsetY, targetX, targetY;
    /**
     * thumbCount is the number of extra thumbnails (0 to 3) and also the index of the right-most
     * used slot in thumbRects; startColor and endColor are dominant palette colors.
     */
    public int totalCount, currentCount, percent, startColor, ringColor, halfWidth, centerX, endColor, thumbCount;
    /**
     * finished runs the fade-out, finishing runs the error animation, and loading keeps foreground
     * paints fully opaque between items.
     */
    public boolean finished, finishing, loading, showCloseButton, darkMode;
    public double density, durationMs, finishProgress, progress, shakeFactor, finishDurationMs;
    public RectF bounds, progressRect, buttonRect;
    /**
     * Slot 0 is the main image at the pill's left edge; slots 1 to 3 stack rightward from the
     * right edge.
     */
    public Rect[] thumbRects;
    public Rect failedTextBounds, digitTextBounds, logoBounds, bgRect;
    public Paint trackPaint, bgPaint, loadingPaint, errorPaint, circlePaint, textPaint, counterPaint, gradientPaint, labelBgPaint, logoPaint, shadowPaint, iconPaint;
    public Paint[] paints = {new Paint(), new Paint(), new Paint(), new Paint()};
    public long startTimeMillis, finishStartTimeMillis, currentTimeMillis, lastShakeTimeMillis;
    public Bitmap logo, gradientBitmap, closeIcon;
    public Random random;
    public String percentText, counterText;
    public float radius, cornerRadius;
    /**
     * Index 0 holds the main bitmap and 1 to 3 hold the extras, matching thumbRects.
     */
    public Bitmap[] thumbnails;
    /**
     * Logo width over height, used to size logoBounds from its height.
     */
    public double aspectRatio;

    public static final int DEFAULT_FLAGS = 0;

    public UpProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bounds = new RectF();
        loading = false;
        listener = null;
        controlCallback = null;
        durationMs = 500.;
        failedTextBounds = new Rect();
        digitTextBounds = new Rect();
        logoBounds = new Rect();
        progressRect = new RectF();
        buttonRect = new RectF();
        counterText = "";
        showCloseButton = true;
        random = new Random();
        bgRect = new Rect();
        percentText = "0%";
        thumbnails = new Bitmap[4];
        thumbRects = new Rect[4];
        currentCount = thumbCount = 1;
        finished = finishing = false;
        finishDurationMs = 1500;
        // Scales text sizes to pixels, e.g. 11.5 with density 2.0 gives 23 px.
        density = context.getResources().getDisplayMetrics().density;
        logo = this.toBitmap(context.getDrawable(R.drawable.up_text_logo));
        closeIcon = toBitmap(context.getDrawable(R.drawable.close));
        // Multiplying by 1.0D forces floating division, so a 300 by 100 logo gives 3.0 instead of
        // an integer result.
        aspectRatio = logo.getWidth() / (logo.getHeight() * 1.0D);
        gradientBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.up_loading_gradient);

        trackPaint = new Paint();
        trackPaint.setColor(Color.WHITE);
        trackPaint.setAntiAlias(true);
        trackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        iconPaint = new Paint();
        iconPaint.setColor(Color.WHITE);
        iconPaint.setAntiAlias(true);
        iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        bgPaint = new Paint();
        bgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        errorPaint = new Paint();
        errorPaint.setColor(Color.RED);
        errorPaint.setAntiAlias(true);
        errorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        circlePaint = new Paint();
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.monsterrat));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize((float) (11.5D * density));
        textPaint.setAlpha(0);
        // Measured once and reused in onDraw to place the baseline at centerY - exactCenterY, so
        // every label is centered by the same box whatever its text.
        this.textPaint.getTextBounds("FAILED", 0, 6, this.failedTextBounds);

        counterPaint = new Paint();
        counterPaint.setColor(Color.WHITE);
        counterPaint.setAntiAlias(true);
        counterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        counterPaint.setTypeface(ResourcesCompat.getFont(context, R.font.cascadia));
        counterPaint.setTextAlign(Paint.Align.CENTER);
        counterPaint.setTextSize((float) (12.0D * this.density));
        counterPaint.setAlpha(0);
        // The digit height sets progressRect's height, four digit heights tall.
        this.counterPaint.getTextBounds("1234567890", 0, 10, this.digitTextBounds);

        gradientPaint = new Paint();
        gradientPaint.setColor(Color.WHITE);

        loadingPaint = new Paint();
        loadingPaint.setColor(Color.WHITE);
        loadingPaint.setAntiAlias(true);
        loadingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        labelBgPaint = new Paint();
        labelBgPaint.setColor(Color.BLACK);
        labelBgPaint.setAntiAlias(true);
        labelBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        labelBgPaint.setAlpha(0);

        logoPaint = new Paint();
        logoPaint.setColor(Color.WHITE);
        logoPaint.setAntiAlias(true);
        logoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        logoPaint.setAlpha(0);
        paints[0].setColor(Color.WHITE);
        paints[0].setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paints[0].setAntiAlias(true);
        paints[1].setColor(Color.WHITE);
        paints[1].setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paints[1].setAntiAlias(true);
        paints[2].setColor(Color.WHITE);
        paints[2].setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paints[2].setAntiAlias(true);
        paints[3].setColor(Color.WHITE);
        paints[3].setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paints[3].setAntiAlias(true);
    }
    /**
     * Scratch array reused by setImages for HSV conversions.
     */
    public float[] hsv = new float[3];

    @Override
    public void onProcessingError(String error) {
        // The error text is replaced with NO_INTERNET when no connection is reported.
        error = InternetAvailability.isInternetAvailable() ? error : "NO_INTERNET";
        Logger.error("FORWARDER", "onProcessingError: " + error);
        this.percentText = "FAILED: " + error;
        // Starts the error animation on the next draw, timed from that draw.
        finishing = true;
        finishStartTimeMillis = 0;
        loading = false;
        // Forces the counter to read 1/1 after an error.
        currentCount = totalCount = 1;
        counterText = new StringBuilder("").append(currentCount).append("/").append(totalCount).toString();
    }

    @Override
    public void setTotalCount(int count) {
        // Only the total changes, e.g. currentCount 1 and count 5 give 1/5.
        totalCount = count;
        counterText = new StringBuilder("").append(currentCount).append("/").append(totalCount).toString();
    }

    @Override
    public void onProcessingFinished() {
        Logger.error("FORWARDER", "onProcessingFinished!");
        finished = true;
        this.startTimeMillis = 0L;
        loading = false;
        currentCount = totalCount = 1;
        counterText = new StringBuilder("").append(currentCount).append("/").append(totalCount).toString();
    }

    @Override
    public void setImages(Bitmap bmp, List<Bitmap> extra) {
        Logger.error("FORWARDER", new StringBuilder("onProcessingStarted: ").append(extra.size()).toString());
        // The main bitmap goes to slot 0; at most three extras are copied into slots 1 to 3 and
        // any others are ignored.
        thumbnails[0] = bmp;
        startColor = new Palette.Builder(bmp).generate().getDominantColor(Color.WHITE);
        // With an empty extra list thumbCount is 0, the color loop below does not run and endColor
        // keeps its previous value.
        thumbCount = Math.min(3, extra.size());
        for (int i = 1; i <= thumbCount; ++i)
            thumbnails[i] = extra.get(i - 1);
        // Scans extras from the last used one back to the first and keeps the first dominant color
        // whose HSV brightness lies between 0.2 and 0.9; if none qualifies, endColor ends as the
        // first extra's color. For example, brightness 0.95 at index 1 and 0.5 at index 0 picks
        // index 0.
        for (int i = thumbCount - 1; i >= 0; --i) {
            endColor = new Palette.Builder(extra.get(i)).generate().getDominantColor(Color.WHITE);
            Color.colorToHSV(endColor, hsv);
            if (hsv[2] > .9) continue;
            Color.colorToHSV(endColor, hsv);
            if (hsv[2] < .2) continue;
            break;
        }
        // Resets progress and texts so the new job starts from a fresh fade-in at 0%.
        finished = false;
        this.startTimeMillis = 0L;
        this.progress = 0.;
        this.percent = 0;
        this.finishProgress = 0.;
        percentText = "0%";
        this.finishing = false;

        // Even blend of the start and end colors, inverted for the ring
        int start = startColor, end = endColor;
        // Averages each channel, e.g. start 0xFF202020 and end 0xFFE0E0E0 give 0xFF808080.
        int alpha = (int) (Color.alpha(start) * 0.5F + Color.alpha(end) * 0.5F),
                red = (int) (Color.red(start) * 0.5F + Color.red(end) * 0.5F),
                green = (int) (Color.green(start) * 0.5F + Color.green(end) * 0.5F),
                blue = (int) (Color.blue(start) * 0.5F + Color.blue(end) * 0.5F);

        // XOR with 0x00ffffff inverts only the RGB bits, so 0xFF808080 becomes 0xFF7F7F7F.
        ringColor = Color.argb(alpha, red, green, blue) ^ 0x00ffffff;
        // Forces all three colors opaque so translucent palette colors still draw at full
        // strength.
        startColor |= 0xFF000000;
        endColor |= 0xFF000000;
        ringColor |= 0xFF000000;
        // Rebuilds thumbRects from halfWidth and centerY, which are zero until onMeasure has run.
        updateLayout();
        // showView is skipped while loading, that is between items of a running job.
        if (listener != null && !loading) {
            listener.showView();
        }
    }

    @Override
    public void setRatio(double ratio) {
        // Non-positive ratios leave the label unchanged; fractions are truncated, so 42.9 shows
        // 42%.
        if (ratio > 0) {
            percent = (int) ratio;
            percentText = new StringBuilder("").append(percent).append("%").toString();
        }
    }

    @Override
    public void onNextItem() {
        // Setting loading keeps the foreground paints at full alpha in onDraw during item changes.
        loading = true;
        percent = 0;
        this.finishProgress = 0.0;
        percentText = "0%";
        this.finishing = false;
        // The counter stops at the total, so 3/3 stays 3/3.
        if (++currentCount > (totalCount)) currentCount = totalCount;
        this.counterText = new StringBuilder("").append(currentCount).append("/").append(totalCount).toString();
    }

    /**
     * The lower bound is applied first, so if min exceeds max the result is max.
     */
    public final double clamp(double value, double min, double max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * A BitmapDrawable's own bitmap is returned; any other drawable is rendered at its intrinsic
     * size, which must be positive or Bitmap.createBitmap throws IllegalArgumentException.
     */
    public Bitmap toBitmap(Drawable drawable) {
        Bitmap result;
        if (drawable instanceof BitmapDrawable) {
            result = ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(mCanvas);
            result = bitmap;
        }
        return result;
    }

    /**
     * Worked example with a 900 by 200 view: halfWidth 450 and centerY 100 give a pill from 300 to
     * 600 wide and 50 to 150 tall, cornerRadius 50 and radius 42.5, so thumbRects[0] spans 308 to
     * 393 and thumbRects[1] 506 to 591.
     */
    public final void updateLayout() {
        this.bounds.left = this.halfWidth - (float) this.halfWidth / 3.0F;
        this.bounds.right = (float) this.halfWidth / 3.0F + halfWidth;
        this.bounds.top = (float) this.centerY - (float) this.halfWidth / 9.0F;
        this.bounds.bottom = (float) this.centerY + (float) this.halfWidth / 9.0F;
        this.cornerRadius = this.bounds.height() * 0.5F;
        this.radius = this.cornerRadius * 0.85F;
        // Each thumbnail is a square two radii wide, inset a fifth of a radius from the pill's
        // end.
        this.thumbRects[0] = new Rect((int) (bounds.left + (double) radius * 0.2D), (int) (centerY - radius), (int) (bounds.left + (double) radius * 2.2D), (int) (centerY + radius));
        this.thumbRects[1] = new Rect((int) (bounds.right - (double) radius * 2.2D), (int) (centerY - radius), (int) (bounds.right - (double) radius * 0.2D), (int) (centerY + radius));
        // Each further extra is shifted right by half a radius so the thumbnails overlap like a
        // stack; in the example slot 2 spans 527 to 612 and slot 3 spans 548 to 633.
        this.thumbRects[2] = new Rect((int) (thumbRects[1].left + (double) radius * 0.5D), (int) (centerY - radius), (int) (thumbRects[1].right + (double) radius * 0.5D), (int) (centerY + radius));
        this.thumbRects[3] = new Rect((int) (thumbRects[2].left + (double) radius * 0.5D), (int) (centerY - radius), (int) (thumbRects[2].right + (double) radius * 0.5D), (int) (centerY + radius));
        // The logo is half as tall as the pill and centered halfway between the view's left edge
        // and the pill.
        this.logoBounds.bottom = (int) (this.bounds.centerY() + (double) bounds.height() * 0.25);
        this.logoBounds.top = (int) (this.bounds.centerY() - (double) bounds.height() * 0.25);
        this.logoBounds.left = (int) (bounds.left / 2.0F - logoBounds.height() * aspectRatio * 0.5d);
        this.logoBounds.right = (int) (logoBounds.height() * aspectRatio * 0.5d + bounds.left / 2.0F);
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        // A zero start time restarts the fade; setImages and onProcessingFinished set it to zero. listener must
        // be set before the first draw, since isActive() is called here, and the shader is built
        // here because its colors come from setImages.
        if (this.startTimeMillis == 0L) {
            this.startTimeMillis = System.currentTimeMillis();
            this.setUiMode(listener.isActive());
            loadingPaint.setShader(new LinearGradient(bounds.left, centerY, bounds.right, centerY, startColor, endColor, Shader.TileMode.CLAMP));
            if (RectFStore.isMissing("MiniLoadingBox")) RectFStore.putRectF(bounds, "MiniLoadingBox");
        }
        // Cubic ease-out over durationMs: at 250 of 500 ms, progress is 1 - 0.5^3 = 0.875, and it
        // stays 1 after 500 ms.
        progress = 1.0D - Math.pow(clamp(1.0D - (double) (System.currentTimeMillis() - this.startTimeMillis) / durationMs, 0., 1.), 3.0D);
        // After onProcessingFinished() the same curve runs backwards, so progress falls from 1 to exactly 0 and
        // every paint tied to it fades out.
        progress = finished ? 1.0 - progress : progress;
        if (finishing) {
            if (finishStartTimeMillis == 0) {
                finishStartTimeMillis = System.currentTimeMillis();
            }
            // Quintic ease-out over finishDurationMs: at 300 of 1500 ms, 1 - 0.8^5 gives about
            // 0.672.
            finishProgress = 1.0D - Math.pow(clamp(1.0D - (double) (System.currentTimeMillis() - finishStartTimeMillis) / finishDurationMs, 0., 1.), 5.0D);
            // onProcessingFinished() sets finished and zeroes the start time, so the fade-out begins once the
            // error has shown for finishDurationMs.
            if (finishProgress == 1.0 && finishing) {
                onProcessingFinished();
                finishing = false;
            }
        }
        // The red pill is fully opaque once finishProgress reaches 0.2.
        this.errorPaint.setAlpha((int) (clamp(finishProgress * 5., 0., 1.) * 255.0));
        // Outside item changes the foreground follows progress; labelBgPaint peaks at 100 of 255,
        // so the counter backdrop stays translucent.
        if (!loading) {
            gradientPaint.setAlpha((int) (progress * 255.0));
            labelBgPaint.setAlpha((int) (progress * 100.0));
            counterPaint.setAlpha((int) (progress * 255.0));
            logoPaint.setAlpha((int) (progress * 255.0));
            iconPaint.setAlpha((int) (progress * 255.0));
            circlePaint.setAlpha((int) (progress * 255.0));
        } else {
            gradientPaint.setAlpha(255);
            labelBgPaint.setAlpha(100);
            counterPaint.setAlpha(255);
            logoPaint.setAlpha(255);
            iconPaint.setAlpha(255);
            circlePaint.setAlpha(255);
        }
        // The colored gradient over the track also peaks at alpha 100.
        loadingPaint.setAlpha((int) (progress * 100.0));
        this.trackPaint.setAlpha((int) (progress * 255.0));
        this.textPaint.setAlpha((int) (progress * 255.0));
        this.shadowPaint.setAlpha(0);
        this.bgPaint.setAlpha((int) (255.0 * progress));
        // During the fade-out the red pill fades with progress as well.
        if (finished)
            this.errorPaint.setAlpha((int) (255.0 * progress * finishProgress));
        if (finishProgress != 0.) {
            // The error pill widens to double its half-width once finishProgress reaches 0.1; with
            // halfWidth 450 its left edge moves from about 286 to about 123.
            bounds.left = (float) (halfWidth - halfWidth / 2.75f - clamp(finishProgress * 10., 0., 1.) * (halfWidth / 2.75f));
            bounds.right = (float) (halfWidth + halfWidth / 2.75f + clamp(finishProgress * 10., 0., 1.) * (halfWidth / 2.75f));
        } else {
            // In the normal state the right edge sits a fifth of a radius past the last used
            // thumbnail, e.g. 633 + 8.5 = 641.5 with three extras.
            bounds.right = (float) (thumbRects[thumbCount].right + radius * 0.2);
            bounds.left = halfWidth - halfWidth / 3.0f;
        }
        // progressRect is 1.25 times as wide as tall and centered between the pill's right edge
        // and the view's right edge; with 641.5 and 900 the center is 770.
        progressRect.top = (float) (bounds.centerY() - (double) (digitTextBounds.height() * 2));
        progressRect.bottom = (float) (bounds.centerY() + (double) (digitTextBounds.height() * 2));
        centerX = (int) ((viewWidth - bounds.right) * 0.5 + bounds.right);
        progressRect.left = (float) (centerX - progressRect.height() * 0.5D * 1.25D);
        progressRect.right = (float) (progressRect.height() * 0.5 * 1.25 + centerX);
        // buttonRect is a square half as tall as progressRect, centered in it.
        buttonRect.top = (float) (progressRect.centerY() - progressRect.height() * 0.5 * 0.5);
        buttonRect.bottom = (float) (progressRect.height() * 0.5 * 0.5 + progressRect.centerY());
        buttonRect.left = (float) (progressRect.centerX() - buttonRect.height() * 0.5D);
        buttonRect.right = (float) (progressRect.centerX() + buttonRect.height() * 0.5D);
        // A zero finishProgress is the normal state; any other value draws only the error pill.
        if (finishProgress == 0.) {
            // In dark mode the gradient fills first; in light mode it is drawn later with
            // DST_OVER, which places it behind what is already drawn.
            if (darkMode) {
                canvas.drawPaint(gradientPaint);
            }
            canvas.save();

            // Shifts the pill left by a quarter thumbnail width per extra beyond the first, e.g.
            // 85 * 0.25 * 2 = 42.5 px with three extras.
            canvas.translate(-(thumbRects[0].width() * 0.25f * (thumbCount - 1)), 0);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, trackPaint);

            currentTimeMillis = System.currentTimeMillis();
            // Every 3000 ms a new random target is chosen and the remaining distance is stored in
            // shakeDx and shakeDy.
            if (currentTimeMillis - lastShakeTimeMillis > 3000) {
                lastShakeTimeMillis = currentTimeMillis;
                // Random.nextInt throws for a non-positive bound, so this needs a measured,
                // nonzero view size.
                targetX = Math.min(bgWidth - viewWidth, Math.max(random.nextInt(bgWidth), viewWidth));
                targetY = Math.min(bgHeight - viewHeight, Math.max(random.nextInt(bgHeight), viewHeight));
                shakeDx = targetX - offsetX;
                shakeDy = targetY - offsetY;
            }

            shakeFactor = 1.0D - clamp((double) (currentTimeMillis - lastShakeTimeMillis) / 3000., 0., 1.);

            // shakeFactor falls from 1 to 0.5 over the first 1500 ms and from 0.5 to 0 over the
            // next 1500; at 750 ms it is about 0.79 and at 2250 ms about 0.21.
            if (currentTimeMillis - lastShakeTimeMillis < 1500) {
                shakeFactor = 1.0D - Math.pow(clamp((double) (currentTimeMillis - lastShakeTimeMillis) / 1500., 0., 1.), 1.25D);
                shakeFactor = shakeFactor / 2.0D + 0.5D;
            } else {
                shakeFactor = Math.pow(1.0 - clamp((double) (currentTimeMillis - lastShakeTimeMillis - 1500) / 1500., 0., 1.), 1.25D);
                shakeFactor = shakeFactor / 2.0D;
            }

            // A factor of 1 keeps the previous offset and 0 reaches the target.
            offsetX = (int) (targetX - shakeDx * shakeFactor);
            offsetY = (int) (targetY - shakeDy * shakeFactor);
            // The oversized bitmap is placed at the negative offset so it slides beneath the view.
            bgRect.left = offsetX * -1;
            bgRect.right = bgWidth - offsetX;
            bgRect.top = offsetY * -1;
            bgRect.bottom = bgHeight - offsetY;


            canvas.drawBitmap(gradientBitmap, null, bgRect, bgPaint);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, loadingPaint);

            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shadowPaint);

            if (!darkMode) {
                canvas.drawPaint(gradientPaint);
            }
            // Extras are drawn from the highest slot down, so slot 1 ends on top of slots 2 and 3.
            canvas.drawBitmap(thumbnails[0], null, thumbRects[0], trackPaint);
            for (int i = thumbCount; i >= 1; i--) {
                canvas.drawBitmap(thumbnails[i], null, thumbRects[i], trackPaint);
            }
            // The label is centered in the gap between the main thumbnail and the first extra.
            canvas.drawText(this.percentText, (thumbRects[0].right + (thumbRects[1].left - thumbRects[0].right) / 2.0F), centerY - failedTextBounds.exactCenterY(), this.textPaint);

            // Restoring undoes the shift, so the logo and the counter or button stay in view
            // coordinates.
            canvas.restore();
            canvas.drawBitmap(logo, null, logoBounds, logoPaint);
            if (!showCloseButton) {
                canvas.drawRoundRect(progressRect, (float) (progressRect.height() * 0.5), (float) (progressRect.height() * 0.5), labelBgPaint);
                // Offsetting by half of ascent plus descent centers the text vertically on the
                // rectangle.
                canvas.drawText(counterText, progressRect.centerX(), progressRect.centerY() - (counterPaint.ascent() + counterPaint.descent()) * .5f, counterPaint);
            } else {
                // The circle radius equals 0.85 of half the pill height.
                canvas.drawCircle(progressRect.centerX(), progressRect.centerY(), (float) (bounds.height() * 0.5D * 0.85), circlePaint);
                canvas.drawBitmap(closeIcon, null, buttonRect, iconPaint);
            }
        } else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, errorPaint);
            canvas.drawText(this.percentText, (thumbRects[0].right + (thumbRects[1].left - thumbRects[0].right) / 2.0F), centerY - failedTextBounds.exactCenterY(), this.textPaint);
        }
        // Once the fade-out reaches exactly 0, hideView() is called on every frame while the view
        // stays finished and not loading.
        if ((finished && progress == 0f) && listener != null && !loading) {
            this.listener.hideView();
        }
        // Requests the next frame, which keeps every animation running.
        invalidate();
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The background bitmap is drawn ten times larger than the view in each direction, so the
        // drift has room to move.
        bgWidth = (int) (viewHeight * 10.);
        bgHeight = (int) (viewWidth * 10.);
        centerY = viewHeight / 2;
        halfWidth = viewWidth / 2;
        setMeasuredDimension(viewWidth, viewHeight);
        Logger.debug("Up Processing View", new StringBuilder("onMeasure: ").append(viewHeight).append(" ").append(viewWidth).append(" ").append(density).toString());
        // updateLayout needs the halfWidth and centerY set just above.
        updateLayout();
        Logger.debug("Up Processing View", "onMeasure: RADIUS " + radius);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The hit area is a square 1.4 times buttonRect's width centered on it, e.g. plus or
            // minus 28 px for a width of 40, and it counts only while the close button shows and a
            // callback is set.
            if ((event.getX() > (buttonRect.centerX() - buttonRect.width() * 0.7)
                    && event.getX() < (buttonRect.centerX() + buttonRect.width() * 0.7))
                    && (event.getY() > (buttonRect.centerY() - buttonRect.width() * 0.7)
                    && event.getY() < (buttonRect.centerY() + buttonRect.width() * 0.7))
                    && (controlCallback != null && showCloseButton)) {
                this.controlCallback.onCloseSelected();
                return true;
            }
        }
        // Other touches fall through to View's default handling.
        return super.onTouchEvent(event);
    }

    public void setControlCallback(TickListener controlCallback) {
        this.controlCallback = controlCallback;
    }

    /**
     * onDraw calls this whenever the fade timer restarts; the gradient uses halfWidth and
     * viewHeight as they are at that call and runs from opaque at the bottom to transparent at the
     * top.
     */
    public void setUiMode(boolean dark) {
        this.darkMode = dark;
        if (dark) {
            gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            gradientPaint.setShader(new LinearGradient(halfWidth, viewHeight, halfWidth, 0, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            logoPaint.setColor(Color.WHITE);
            // The MULTIPLY filter tints the logo to match logoPaint's color for the mode.
            logoPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
        } else {
            gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            gradientPaint.setShader(new LinearGradient(halfWidth, viewHeight, halfWidth, 0, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            logoPaint.setColor(Color.BLACK);
            logoPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));
        }
    }

    public void setViewCallback(PausableMedia callback) {
        this.listener = callback;
    }
}
