/*
 * Draws a dimmed overlay with four rounded buttons grouped around the view centre, fades it in on
 * the first frame and out after startClosing, and turns touches on the buttons into calls on a
 * StateCallback listener. onMeasure works out every button rectangle and icon bound from the
 * measured size, and onDraw reads them together with the shared animation flags. onDraw redraws
 * every frame until the closing fade reaches zero, then calls onDismiss. setPauseClicked and the
 * connectivity callbacks change the paused and online flags that both onDraw and onTouchEvent
 * read. The listener must be set before a button is touched or a close finishes, since neither
 * path checks it for null.
 */
package app.carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import app.callback.StateCallback;
import app.log.Logger;
import app.media2.InternetAvailability;
import lib.common.shared.helpers.CommonUtils;

public class QuickSettingsView extends View implements InternetAvailability.Callbacks {

    public static final int DEFAULT_INDEX = 0;
    public double density;
    public Paint basePaint, backgroundPaint, pausePaint, playPaint, stopPaint, donePaint, iconPaint;
    public RectF pauseRect, stopRect, playRect, doneRect;
    public StateCallback listener;
    public int width, height, halfWidth, halfHeight;
    /**
     * Set once open, stop or done fires; from then on onTouchEvent ignores every touch.
     */
    public boolean actionFired = false;
    /**
     * Cleared after a pause toggle and set again only by onDraw, while animatingPause is true and
     * pauseProgress has reached 1.
     */
    public boolean canToggle = true;
    public boolean closing = false;
    public boolean paused = false;
    /**
     * Zero means the pause clock restarts on the next frame; setPauseClicked sets it to zero.
     */
    public long pauseStartTime = System.currentTimeMillis();
    /**
     * Starts at 1, so the first frames show settled pause colours rather than a transition.
     */
    public double pauseProgress = 1;
    /**
     * Makes the first setPauseClicked call only record the state, with no colour animation.
     */
    public boolean pauseInitialized = false;
    public boolean animatingPause = false;
    public boolean online = true;
    /**
     * Alpha factor from 0 to 1 applied to every paint in onDraw.
     */
    public double fadeProgress;
    public Bitmap pauseIcon, resumeIcon, doneIcon, openAppIcon, stopIcon, noInternetIcon, logoIcon, openIcon;
    public Rect pauseIconBounds, resumeIconBounds, doneIconBounds, openAppIconBounds, stopIconBounds, noInternetIconBounds, logoIconBounds, baseIconBounds = new Rect();
    /**
     * Zero means the next onDraw starts the fade clock from the current time.
     */
    public long startTime = 0;
    /**
     * Milliseconds used by both the fade and the pause colour transition.
     */
    public double animationDuration = 500;

    public QuickSettingsView(Context context) {
        super(context);
        // Registers for onAvailable and onUnavailable as soon as the view is built.
        InternetAvailability.addListener(this);
        this.density = context.getResources().getDisplayMetrics().density;

        openIcon = drawableToBitmap(context.getDrawable(galtetix.ig.R.drawable.baseline_open_in_full_black_48));

        this.basePaint = new Paint();
        this.basePaint.setColor(Color.BLACK);
        this.basePaint.setAntiAlias(true);
        this.basePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Each later paint is made by CommonUtils.paintWithAlpha from the one before and then gets
        // its own colour and mode; onDraw overwrites every alpha each frame anyway.
        this.backgroundPaint = CommonUtils.paintWithAlpha(this.basePaint, 0);
        this.backgroundPaint.setColor(Color.BLACK);
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        this.pausePaint = CommonUtils.paintWithAlpha(this.backgroundPaint, 0);
        // onDraw replaces this colour each frame with a blend of red 255, green 212 and blue 96
        // toward black.
        this.pausePaint.setColor(Color.parseColor("#ffffd460"));
        this.pausePaint.setAntiAlias(true);
        this.pausePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        this.stopPaint = CommonUtils.paintWithAlpha(this.pausePaint, 0);
        this.stopPaint.setColor(Color.RED);
        this.stopPaint.setAntiAlias(true);
        this.stopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        this.playPaint = CommonUtils.paintWithAlpha(this.stopPaint, 0);
        this.playPaint.setColor(Color.parseColor("#ff00e0ff"));
        this.playPaint.setAntiAlias(true);
        this.playPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        this.donePaint = CommonUtils.paintWithAlpha(this.playPaint, 0);
        this.donePaint.setColor(Color.WHITE);
        this.donePaint.setAntiAlias(true);
        this.donePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        this.iconPaint = CommonUtils.paintWithAlpha(this.donePaint, 0);
        this.iconPaint.setColor(Color.WHITE);
        this.iconPaint.setAntiAlias(true);
        this.iconPaint.setTextAlign(Paint.Align.CENTER);
        this.iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // This will be set when the view is first drawn
        this.iconPaint.setAlpha(0);

        this.pauseRect = new RectF();
        this.stopRect = new RectF();
        this.playRect = new RectF();
        this.doneRect = new RectF();

        this.pauseIcon = drawableToBitmap(context.getDrawable(galtetix.ig.R.drawable.qs_pause));
        this.stopIcon = drawableToBitmap(context.getDrawable(galtetix.ig.R.drawable.service_stop));
        this.doneIcon = drawableToBitmap(context.getDrawable(galtetix.ig.R.drawable.qs_done));
        this.resumeIcon = drawableToBitmap(context.getDrawable(galtetix.ig.R.drawable.qs_resume));
        this.openAppIcon = drawableToBitmap(context.getDrawable(galtetix.ig.R.drawable.qs_open_the_app));
        this.noInternetIcon = drawableToBitmap(context.getDrawable(galtetix.ig.R.drawable.qs_no_internet));
        this.logoIcon = drawableToBitmap(context.getDrawable(galtetix.ig.R.drawable.un_private_white_no_logo));

    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is rasterized into a new
     * ARGB_8888 bitmap at its intrinsic size, so a drawable with no intrinsic size (reported as
     * -1) makes createBitmap throw.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // DEFAULT_INDEX is 0 here, so the drawable fills the bitmap from its origin.
        drawable.setBounds(DEFAULT_INDEX, DEFAULT_INDEX, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Resetting startTime restarts the clock, so the fade-out always begins at full opacity, even
     * when called partway through the fade-in.
     */
    public void startClosing() {
        closing = true;
        startTime = 0;
    }

    @Override
    public void onUnavailable() {
        online = false;
    }

    @Override
    public void onAvailable() {
        online = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The first frame starts the fade clock.
        if (startTime == 0) startTime = System.currentTimeMillis();

        // Cubic ease-out, 1 - (1 - t)^3, where t is elapsed time over animationDuration clamped to
        // 0..1. For example, 250 ms of 500 gives t 0.5 and progress 0.875; from 500 ms on it is
        // exactly 1.
        double progress = 1 - Math.pow(Math.min(1, Math.max(0, 1 - ((System.currentTimeMillis() - startTime) / animationDuration))), 3);
        fadeProgress = progress;
        // While closing the same curve runs backwards, from 1 to 0.
        if (closing) fadeProgress = 1 - progress;
        if (animatingPause) {
            if (pauseStartTime == 0) pauseStartTime = System.currentTimeMillis();
            pauseProgress = 1 - Math.pow(Math.min(1, Math.max(0, 1 - ((System.currentTimeMillis() - pauseStartTime) / animationDuration))), 3);
            // The clamp makes pauseProgress exactly 1 once the duration has passed, so this
            // equality test does succeed.
            if (pauseProgress == 1) canToggle = true;
        }

        // Cross-fades the pause button and its icon between the yellow (255, 212, 96) and black.
        // When paused, the button ends black and the icon yellow; otherwise the reverse. At
        // pauseProgress 0.5 both are (127, 106, 48).
        if (paused) {
            pausePaint.setColor(Color.argb(255, (int) (255 * (1 - pauseProgress)), (int) (212 * (1 - pauseProgress)), (int) (96 * (1 - pauseProgress))));
            iconPaint.setColor(Color.argb(255, (int) (255 * pauseProgress), (int) (212 * pauseProgress), (int) (96 * pauseProgress)));
        } else {
            pausePaint.setColor(Color.argb(255, (int) (255 * pauseProgress), (int) (212 * pauseProgress), (int) (96 * pauseProgress)));
            iconPaint.setColor(Color.argb(255, (int) (255 * (1 - pauseProgress)), (int) (212 * (1 - pauseProgress)), (int) (96 * (1 - pauseProgress))));
        }

        // Alphas are applied after the colours because setColor with a full argb value resets
        // alpha to 255; the veil tops out at 175 so content behind stays visible.
        playPaint.setAlpha((int) (255 * fadeProgress));
        stopPaint.setAlpha((int) (255 * fadeProgress));
        pausePaint.setAlpha((int) (255 * fadeProgress));
        donePaint.setAlpha((int) (255 * fadeProgress));
        basePaint.setAlpha((int) (255 * fadeProgress));
        backgroundPaint.setAlpha((int) (175 * fadeProgress));
        iconPaint.setAlpha((int) (255 * fadeProgress));
        basePaint.setAlpha((int) (255 * fadeProgress));

        // Fills the whole canvas, not just the button area.
        canvas.drawPaint(backgroundPaint);

        // Corner radius is 80 raw pixels, not scaled by density.
        canvas.drawRoundRect(playRect, 80, 80, playPaint);
        canvas.drawRoundRect(stopRect, 80, 80, stopPaint);
        canvas.drawRoundRect(pauseRect, 80, 80, pausePaint);
        canvas.drawRoundRect(doneRect, 80, 80, donePaint);

        iconPaint.setAlpha((int) (255 * fadeProgress));
        canvas.drawBitmap(logoIcon, null, logoIconBounds, iconPaint);

        // The pause slot shows the resume icon when paused and online, and the no-internet icon
        // when paused and offline.
        if (paused) {
            if (!online) {
                canvas.drawBitmap(noInternetIcon, null, noInternetIconBounds, iconPaint);
            } else {
                canvas.drawBitmap(resumeIcon, null, resumeIconBounds, iconPaint);
            }
        } else { // If we're not paused, draw the pause icon
            canvas.drawBitmap(pauseIcon, null, pauseIconBounds, iconPaint);
        }

        // The stop icon is drawn white; each setColor resets alpha, so the fade alpha is applied
        // again.
        iconPaint.setColor(Color.WHITE);
        iconPaint.setAlpha((int) (255 * fadeProgress));
        canvas.drawBitmap(stopIcon, null, stopIconBounds, iconPaint);

        // The done and open-app icons both use this black paint.
        iconPaint.setColor(Color.BLACK);
        iconPaint.setAlpha((int) (255 * fadeProgress));
        canvas.drawBitmap(doneIcon, null, doneIconBounds, iconPaint);

        canvas.drawBitmap(openAppIcon, null, openAppIconBounds, iconPaint);

        // Drawn with basePaint, which is black at fade alpha.
        canvas.drawBitmap(openIcon, null, baseIconBounds, basePaint);

        // fadeProgress is exactly 0 only after a full fade-out, so onDismiss runs once the close
        // ends. Until then invalidate keeps a redraw going on every frame, even when nothing is
        // moving.
        if (closing && fadeProgress == 0) {
            listener.onDismiss();
        } else {
            invalidate();
        }

    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever the measure mode.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        halfHeight = height / 2;
        halfWidth = width / 2;
        setMeasuredDimension(width, height);
        Logger.debug("Quick Settings", "onMeasure: " + height + " " + width + " " + this.density);

        // playRect sits just below-left of centre: its height is 0.2 of the view height, its width
        // 0.8 of that height, with a gap of 0.05 of that height from the centre line. For 1000 by
        // 2000: top 1000, bottom 1400, right 480, left 160. Top and bottom are set first because
        // the horizontal edges use height().
        this.playRect.bottom = (float) (halfHeight + halfHeight * 0.40);
        this.playRect.top = halfHeight;
        this.playRect.right = (float) (halfWidth - this.playRect.height() * 0.05);
        this.playRect.left = (float) (this.playRect.right - this.playRect.height() * 0.8);

        // Open-app icon: left edge inset 15% of the play width, icon 50% of that width, height
        // kept to the bitmap aspect ratio, bottom inset 15% of the width. With width 320: left
        // 208, right 368, bottom 1352.
        this.openAppIconBounds = new Rect();
        this.openAppIconBounds.left = (int) (this.playRect.left + this.playRect.width() * 0.15f);
        this.openAppIconBounds.right = (int) (this.openAppIconBounds.left + this.playRect.width() * 0.50);
        int openAppIconWidth = this.openAppIconBounds.width();
        int openAppIconHeight = (int) ((this.openAppIcon.getHeight() / (this.openAppIcon.getWidth() * 1.0)) * openAppIconWidth);
        this.openAppIconBounds.bottom = (int) (this.playRect.bottom - this.playRect.width() * 0.15f);
        this.openAppIconBounds.top = this.openAppIconBounds.bottom - openAppIconHeight;

        // Same column as play, above centre, spanning from 0.87 to 0.10 of the play height above
        // the centre line. In the example it runs from 652 to 960, a height of 308.
        this.stopRect.left = this.playRect.left;
        this.stopRect.right = this.playRect.right;
        this.stopRect.top = (float) (halfHeight - this.playRect.height() * 0.87);
        this.stopRect.bottom = (float) (halfHeight - this.playRect.height() * 0.10);

        this.stopIconBounds = new Rect();
        // The horizontal extent comes from CommonUtils helpers around centreX; the height then
        // follows the icon aspect ratio, centred on the button.
        this.stopIconBounds.left = (int) (
                CommonUtils.subtractScaled(this.stopRect.width(), 0.5, 0.416, this.stopRect.centerX())
        );
        this.stopIconBounds.right = (int) (
                CommonUtils.addScaled(this.stopRect.width(), 0.5, 0.416, this.stopRect.centerX())
        );
        int stopIconWidth = this.stopIconBounds.width();
        int stopIconHeight = (int) ((this.stopIcon.getHeight() / (this.stopIcon.getWidth() * 1.0)) * stopIconWidth);
        this.stopIconBounds.top = (int) (this.stopRect.centerY() - stopIconHeight * 0.5);
        this.stopIconBounds.bottom = (int) (this.stopRect.centerY() + stopIconHeight * 0.5);

        // Right column, top aligned with stop but as tall as play, so it reaches below centre: in
        // the example 652 to 1052, with left 520 and right 840.
        this.pauseRect.top = this.stopRect.top;
        this.pauseRect.bottom = this.stopRect.top + this.playRect.height();
        this.pauseRect.left = (float) (halfWidth + this.playRect.height() * 0.05);
        this.pauseRect.right = (float) (this.pauseRect.left + this.playRect.height() * 0.8);

        this.pauseIconBounds = new Rect();
        this.pauseIconBounds.left = (int) (
                CommonUtils.subtractScaled(this.pauseRect.width(), 0.5, 0.558, this.pauseRect.centerX())
        );
        this.pauseIconBounds.right = (int) (
                CommonUtils.addScaled(this.pauseRect.width(), 0.5, 0.558, this.pauseRect.centerX())
        );
        int pauseIconWidth = this.pauseIconBounds.width();
        int pauseIconHeight = (int) ((this.pauseIcon.getHeight() / (this.pauseIcon.getWidth() * 1.0)) * pauseIconWidth);
        this.pauseIconBounds.top = (int) (this.pauseRect.centerY() - pauseIconHeight * 0.5);
        this.pauseIconBounds.bottom = (int) (this.pauseRect.centerY() + pauseIconHeight * 0.5);

        // The resume icon takes the pause icon's height and its own aspect-ratio width, centred in
        // pauseRect.
        this.resumeIconBounds = new Rect();
        this.resumeIconBounds.top = this.pauseIconBounds.top;
        this.resumeIconBounds.bottom = this.pauseIconBounds.bottom;
        int resumeIconHeight = this.resumeIconBounds.height();
        int resumeIconWidth = (int) ((this.resumeIcon.getWidth() / (this.resumeIcon.getHeight() * 1.0)) * resumeIconHeight);
        this.resumeIconBounds.left = (int) (this.pauseRect.centerX() - resumeIconWidth * 0.5);
        this.resumeIconBounds.right = (int) (this.pauseRect.centerX() + resumeIconWidth * 0.5);

        // The no-internet icon takes the resume icon's width and its own aspect-ratio height.
        this.noInternetIconBounds = new Rect();
        this.noInternetIconBounds.left = this.resumeIconBounds.left;
        this.noInternetIconBounds.right = this.resumeIconBounds.right;
        int noInternetIconWidth = this.noInternetIconBounds.width();
        int noInternetIconHeight = (int) ((this.noInternetIcon.getHeight() / (this.noInternetIcon.getWidth() * 1.0)) * noInternetIconWidth);
        this.noInternetIconBounds.top = (int) (this.pauseRect.centerY() - noInternetIconHeight * 0.5);
        this.noInternetIconBounds.bottom = (int) (this.pauseRect.centerY() + noInternetIconHeight * 0.5);

        // Bottom aligned with play and as tall as stop, so in the example it spans 1092 to 1400,
        // below pauseRect with a gap.
        this.doneRect.bottom = this.playRect.bottom;
        this.doneRect.top = this.doneRect.bottom - this.stopRect.height();
        this.doneRect.left = this.pauseRect.left;
        this.doneRect.right = this.pauseRect.right;

        this.doneIconBounds = new Rect();
        this.doneIconBounds.left = (int) (
                CommonUtils.subtractScaled(this.doneRect.width(), 0.5, 0.472, this.doneRect.centerX())
        );
        this.doneIconBounds.right = (int) (
                CommonUtils.addScaled(this.doneRect.width(), 0.5, 0.472, this.doneRect.centerX())
        );
        int doneIconWidth = this.doneIconBounds.width();
        int doneIconHeight = (int) ((this.doneIcon.getHeight() / (this.doneIcon.getWidth() * 1.0)) * doneIconWidth);
        this.doneIconBounds.top = (int) (this.doneRect.centerY() - doneIconHeight * 0.5);
        this.doneIconBounds.bottom = (int) (this.doneRect.centerY() + doneIconHeight * 0.5);

        // A square in the top-right of playRect: 30% of its width wide and inset 10% from the
        // right and top. In the example: left 352, right 448, top 1032, bottom 1128.
        this.baseIconBounds.right = (int) (playRect.right - playRect.width() * 0.1);
        this.baseIconBounds.left = (int) (baseIconBounds.right - playRect.width() * 0.3);
        this.baseIconBounds.top = (int) (playRect.top + playRect.width() * 0.1);
        this.baseIconBounds.bottom = baseIconBounds.top + baseIconBounds.width();

        // Left aligned with stopRect, 72% of its width wide, and starting one stopRect height
        // above its top (344 in the example).
        this.logoIconBounds = new Rect();
        this.logoIconBounds.left = (int) (stopRect.left);
        this.logoIconBounds.right = (int) (logoIconBounds.left + stopRect.width() * 0.72);
        int logoIconWidth = logoIconBounds.width();
        int logoIconHeight = (int) ((this.logoIcon.getHeight() / (this.logoIcon.getWidth() * 1.0)) * logoIconWidth);
        this.logoIconBounds.top = (int) (stopRect.top - stopRect.height());
        this.logoIconBounds.bottom = logoIconBounds.top + logoIconHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any event inside a button counts, whatever its action. Open, stop and done set
        // actionFired, so only one of them can ever fire for this view. Pause does not latch and
        // is limited only by canToggle and connectivity.
        if (!actionFired) {
            // Hit tests use strict comparisons, so a touch exactly on an edge misses.
            if (event.getX() > playRect.left && event.getX() < playRect.right && event.getY() > playRect.top && event.getY() < playRect.bottom) {
                actionFired = true;
                listener.onOpenApp();
            }
            if (event.getX() > stopRect.left && event.getX() < stopRect.right && event.getY() > stopRect.top && event.getY() < stopRect.bottom) {
                actionFired = true;
                listener.onStopSelected();
            }
            // The toggle is refused while offline or while the previous pause animation runs,
            // since canToggle stays false until onDraw restores it.
            if (event.getX() > pauseRect.left && event.getX() < pauseRect.right && event.getY() > pauseRect.top && event.getY() < pauseRect.bottom) {
                if (canToggle && online) {
                    listener.onPauseToggled();
                    canToggle = false;
                }
            }
            if (event.getX() > doneRect.left && event.getX() < doneRect.right && event.getY() > doneRect.top && event.getY() < doneRect.bottom) {
                actionFired = true;
                listener.onDoneSelected();
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Each call after the first resets the pause clock and turns on animation; animatingPause is
     * never cleared, so onDraw keeps recomputing pauseProgress, which stays at 1 once settled.
     */
    public void setPauseClicked(boolean paused) {
        this.paused = paused;
        pauseStartTime = 0;
        if (pauseInitialized) {
            animatingPause = true;
        }
        pauseInitialized = true;
    }

    public void setQsListener(StateCallback listener) {
        this.listener = listener;
    }
}
