/*
 * A full-screen share panel drawn entirely in onDraw, which reads the wall clock each frame and
 * ends with invalidate(), so it redraws continuously. Every animation is a start timestamp plus an
 * eased 0..1 progress; a timestamp of 0 means "restart on the next frame". onMeasure derives all
 * geometry from the view size, builds the offscreen and gradient bitmaps and the link layout, so
 * it must run before the first onDraw. Public methods such as changeBgColor, setPercentage,
 * setDescription, showOverlayText and onProcessingFinished only change fields and reset
 * timestamps, and the next frame picks them up. onTouchEvent maps hit regions to ProgressListener
 * callbacks.
 */
package galtetix.ig.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import app.callback.ProgressListener;
import app.callback.ScrollListener;
import app.log.Logger;
import app.log.RectUtils;
import api.model.Profile;

import androidx.core.content.res.ResourcesCompat;
import galtetix.ig.R;

/**
 * Implements ScrollListener so pager scrolling moves the counter thumb and updates the page number
 * drawn beside the track.
 */
public class LinkShareView extends View implements ScrollListener
{
    public Paint logoPaint, iconPaint, tintPaint, accentPaint;
    public Paint backgroundPaint;
    public Rect logoBounds = new Rect();

    /**
     * Eased fraction of bgDurationMs since startTime; fades the logo in unless bgFixed is set.
     */
    public double bgProgress;
    public Bitmap logoBitmap;

    /**
     * halfHeight and centerX are set in onMeasure and anchor most vertical and horizontal
     * placement.
     */
    public int halfHeight;
    public Paint cardPaint;
    public Paint strokePaint;
    /**
     * Background colors as [alpha, red, green, blue] arrays, blended channel by channel in onDraw
     * from fromBgColor to toBgColor.
     */
    public int[] fromBgColor = toArgbArray(Color.BLACK), toBgColor = toArgbArray(Color.BLACK);
    /**
     * The pill-shaped link card near the bottom. It is laid out in onMeasure and, once
     * linkButtonEnabled, replaced each frame by a blend of linkRect and innerCardBounds.
     */
    public Rect cardBounds = new Rect();
    public int centerX;


    /**
     * Cubic-eased fraction of animDurationMs since animStartTime; drives the accent bar fill and
     * the transition fades.
     */
    public double animProgress;
    public double bgColorProgress;
    /**
     * pageIndex is the 1-based page number from onScrolled, drawn left of the counter track.
     */
    public int viewHeight, viewWidth, pageIndex;
    /**
     * Built by setLink and dereferenced every frame in onDraw, so setLink must have run first;
     * onMeasure calls it.
     */
    public StaticLayout linkTextLayout;
    public long animStartTime;
    public long bgColorStartTime;
    /**
     * scrollDurationMs also times fadeInProgress and descProgress; onProcessingFinished raises it
     * to 1000 to slow the later fades.
     */
    public double animDurationMs = 250;
    public double scrollDurationMs = 500;
    /**
     * Despite the name, this is the counter track: a thin rounded bar half the view width, drawn
     * with trackPaint when showCounters is set.
     */
    public RectF cardRectF = new RectF();
    /**
     * Optional sibling view that receives the blended background color every frame so it stays in
     * step with this view.
     */
    public BackgroundColorView bgColorView;
    /**
     * The counter thumb after applying the scroll offset; setScroll swaps in a new RectF instead
     * of mutating this one.
     */
    public RectF shiftedCardRect = new RectF();
    public boolean showCounters;
    public int counterValue;
    /**
     * Thumb position at offset 0. Top and bottom come from onMeasure, left and right from
     * onProcessingFinished.
     */
    public RectF baseCardRect = new RectF();

    /**
     * Shifts the thumb horizontally by offset times the track width. Example: a 500 px track and
     * offset 0.25 move the thumb 125 px right of baseCardRect; top and bottom are unchanged.
     */
    private void setScroll(double offset)
    {
        RectF baseRect = baseCardRect;
        float deltaX = (float) (offset * (cardRectF.width()));

        RectF newRect = new RectF();
        newRect.left = baseRect.left + deltaX;
        newRect.right = baseRect.right + deltaX;
        newRect.top = baseRect.top;
        newRect.bottom = baseRect.bottom;

        this.shiftedCardRect = newRect;
    }

    /**
     * Starts a background color transition that onDraw blends over 2000 ms. If a transition began
     * under 2000 ms ago, only the target is replaced and the start color stays the same. Otherwise
     * the previous target becomes the new start.
     */
    public final void changeBgColor(int color)
    {
        Logger.error("LinkShareView", "changeBgColor: ");
        if(System.currentTimeMillis() - bgColorStartTime < 2000)
        {
            toBgColor = toArgbArray(color);
        } else {
            fromBgColor = toBgColor;
            toBgColor = toArgbArray(color);
        }

        // Tint the logo with the inverse of the background color
        logoPaint.setColorFilter(new PorterDuffColorFilter(Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color)), PorterDuff.Mode.MULTIPLY));
        // Must come after the elapsed-time test above, which reads the previous start time;
        // resetting it also restarts bgColorProgress at 0 on the next frame.
        bgColorStartTime = System.currentTimeMillis();
    }

    /**
     * Paints for the processed-post state (avatar, username, rings, counters); most start fully
     * transparent and fade in with descProgress.
     */
    public Paint counterPaint, userImagePaint, linkTitlePaint, circlePaint, ringGlowPaint, circleBlurPaint, ringFillPaint;
    public Paint thumbPaint, trackPaint, underlayPaint;

    public Paint actionIconPaint, saveIconPaint;
    /**
     * Filled from the full digit string in onMeasure, so both counters share one vertical
     * centering no matter which digits they show.
     */
    public Rect digitBounds = new Rect();
    public Rect userImageRect = new Rect();
    public Bitmap loginIcon, arrowIcon, saveIcon, shareIcon, repostIcon;

    /**
     * Filled with the username's bounds in onProcessingFinished; used to center the name
     * vertically against the avatar.
     */
    public Rect textBounds = new Rect();

    /**
     * Each frame updates every progress value from the clock, sets paint alphas from them, then
     * paints back to front: background, avatar and gradient, description, overlay text, band, card
     * with accent bar, ring buttons, link text, login pill, counters and finally the logo. The
     * frame ends with invalidate(), so the next frame always follows.
     */
    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas)
    {
        // First frame stamps the start of the logo intro.
        if(startTime == 0)
        {
            startTime = System.currentTimeMillis();
        }
        // Cubic ease-out: progress = 1 - (1 - t)^3 with t = elapsed / bgDurationMs clamped to
        // 0..1. Example: 750 ms of 1500 gives t = 0.5, so progress = 1 - 0.125 = 0.875.
        bgProgress = 1 - Math.pow(clamp(1 - (System.currentTimeMillis() - startTime) / bgDurationMs, 0, 1), 3);
        // When bgFixed is set, the logo alpha is driven by descProgress further down instead.
        if(!bgFixed) {
            logoPaint.setAlpha((int) (255 * bgProgress));
        }

        if(fadeStartTime == 0)
        {
            fadeStartTime = System.currentTimeMillis();
        }

        // Same cubic ease over scrollDurationMs, measured from fadeStartTime.
        fadeInProgress = 1 - Math.pow(clamp(1 - (System.currentTimeMillis() - fadeStartTime) / scrollDurationMs, 0, 1), 3);

        // When expanded, the card, its mask, its border and the link text fade out while the login
        // pill below fades in on the same progress; otherwise they fade in.
        cardPaint.setAlpha((int) (255 * (expanded ? (1 - fadeInProgress) : fadeInProgress)));

        maskPaint.setAlpha((int) (255 * (expanded ? (1 - fadeInProgress) : fadeInProgress)));
        borderPaint.setAlpha((int) (255 * (expanded ? (1 - fadeInProgress) : fadeInProgress)));

        // Link text peaks at 220 instead of 255, matching its constructor alpha.
        linkTextPaint.setAlpha((int) (220 * (expanded ? (1 - fadeInProgress) : fadeInProgress)));


        if(bgColorStartTime == 0)
        {
            bgColorStartTime = System.currentTimeMillis();
        }

        // Tenth-power ease, which front-loads most of the change. Example: 200 ms into the 2000 ms
        // window gives t = 0.1, 0.9^10 ≈ 0.349, so progress ≈ 0.651.
        bgColorProgress = 1 - Math.pow(clamp(1 - (System.currentTimeMillis() - bgColorStartTime) / 2000.0, 0, 1), 10);

        // Index 0 holds alpha, so the arrays line up with Color.argb's argument order.
        backgroundPaint.setColor(
                Color.argb(
                        (int) (fromBgColor[0] + (toBgColor[0] - fromBgColor[0]) * bgColorProgress),
                        (int) (fromBgColor[1] + (toBgColor[1] - fromBgColor[1]) * bgColorProgress),
                        (int) (fromBgColor[2] + (toBgColor[2] - fromBgColor[2]) * bgColorProgress),
                        (int) (fromBgColor[3] + (toBgColor[3] - fromBgColor[3]) * bgColorProgress)
                )
        );

        if(bgColorView != null)
        {
            bgColorView.setColor(backgroundPaint.getColor());
        }

        // drawPaint covers the whole canvas, replacing everything drawn in the previous frame.
        canvas.drawPaint(backgroundPaint);

        if(descStartTime == 0)
        {
            descStartTime = System.currentTimeMillis();
        }

        // descProgress restarts whenever descStartTime is zeroed; onProcessingFinished does this
        // to replay the avatar and button fade-in.
        descProgress = 1 - Math.pow(clamp(1 - (System.currentTimeMillis() - descStartTime) / scrollDurationMs, 0, 1), 3);

        // While a description is shown it fades in; with showBorder, the band and underlay paints
        // jump straight to full alpha rather than fading.
        if(showDescription) {
            descPaint.setAlpha((int) (descProgress * 255));
            if (showBorder && verticalFadePaint.getAlpha() != 255)
            {
                verticalFadePaint.setAlpha(255);
                underlayPaint.setAlpha(255);
            }
        }
        else {

            // When hidden, each paint fades out with the inverse progress. The guards skip paints
            // already at 0, so hidden paints are not brought back.
            if(descPaint.getAlpha()!=0)
                descPaint.setAlpha((int) ((1-descProgress) * (255)));

            if(verticalFadePaint.getAlpha()!=0)
                verticalFadePaint.setAlpha((int) ((1-descProgress) * (255)));

            if(underlayPaint.getAlpha()!=0)
                underlayPaint.setAlpha((int) ((1-descProgress) * (255)));
        }

        // With bgFixed, the logo fades out as descProgress rises instead of fading in with
        // bgProgress.
        if(bgFixed) {
            if(logoPaint.getAlpha()!=0)
                logoPaint.setAlpha((int) ((1-descProgress) * (255)));
        }
        // hasImage is set by onProcessingFinished. The border color moves from (255, 0, 255) to
        // (0, 0, 0) as descProgress goes 0→1; at 0.5 it is (127, 0, 127).
        if(hasImage)
        {
            userImagePaint.setAlpha((int) (255 * descProgress));
            linkTitlePaint.setAlpha((int) (255 * descProgress));
            circleBlurPaint.setAlpha((int) (255 * descProgress));
            borderPaint.setColor(Color.argb(255, (int) (255 + -255 * descProgress), (int) (0 + 0 * descProgress), (int) (255 + -255 * descProgress)));

            // gradientBitmap and userImageRect come from onMeasure; the gradient covers the full
            // view.
            canvas.drawBitmap(gradientBitmap, null, fullScreenRect, circleBlurPaint);
            canvas.drawBitmap(userImage, null, userImageRect, userImagePaint);
            // x starts 35% of the avatar width past its right edge. Subtracting exactCenterY,
            // which is negative for text above the baseline, centers the glyphs on the avatar's
            // center line.
            canvas.drawText(linkTitle, (float) (userImageRect.right + userImageRect.width() * 0.35), userImageRect.centerY() - textBounds.exactCenterY(), linkTitlePaint);
        }

        // Overlay timeline: fade in over overlayFadeInMs, hold for overlayHoldMs, fade out over
        // overlayFadeInMs, then hide; with the defaults this is 500 + 1000 + 500 ms. The
        // description alpha always mirrors the overlay. Example: at 250 ms, t = 0.5, so progress
        // is 0.875, the overlay alpha is 223 and the description alpha is 31.
        if(overlayVisible)
        {
            if(overlayStartTime == 0)
            {
                overlayStartTime = System.currentTimeMillis();
            }

            if(System.currentTimeMillis() - overlayStartTime < overlayFadeInMs)
            {
                // No clamp is needed because this branch only runs while elapsed <
                // overlayFadeInMs.
                overlayProgress = 1 - Math.pow(1 - ((System.currentTimeMillis() - overlayStartTime) / overlayFadeInMs), 3);
                descPaint.setAlpha((int) ((1 - overlayProgress) * 255));
                overlayPaint.setAlpha((int) (overlayProgress * 255));
            } else if(System.currentTimeMillis() - overlayStartTime < overlayFadeInMs + overlayHoldMs)
            {
                descPaint.setAlpha(0);
                overlayPaint.setAlpha(255);
            } else if(System.currentTimeMillis() - overlayStartTime < overlayFadeInMs + overlayFadeInMs + overlayHoldMs)
            {
                // Fade-out uses (1 - t)^3, where t is the fraction of the fade-out window elapsed,
                // so progress falls from 1 to 0.
                overlayProgress = Math.pow(1 - ((System.currentTimeMillis() - overlayStartTime - (overlayFadeInMs + overlayHoldMs)) / overlayFadeInMs), 3);
                descPaint.setAlpha((int) ((1 - overlayProgress) * 255));
                overlayPaint.setAlpha((int) (overlayProgress * 255));
            } else  {
                // Restores the description and clears overlayVisible, which also skips the overlay
                // drawing block below.
                descPaint.setAlpha(255);
                overlayPaint.setAlpha(0);
                overlayVisible = false;
            }
        }

        // The paints use CENTER alignment, so after translating to centerX each layout line is
        // centered on the view's horizontal middle.
        canvas.save();

        // Vertical anchor by gravity. CENTER centers the layout between 0.7*halfHeight and the
        // bottom; with viewHeight 2000 the span is 700..2000, so the midpoint is 1350 minus half
        // the layout height. Any other gravity value leaves the origin at 0,0.
        if(descGravity == Gravity.TOP) {
            canvas.translate(centerX, (float) (halfHeight / 2.0));
        } else if(descGravity == Gravity.CENTER)
        {
            canvas.translate(centerX, (float) (halfHeight *0.7 + (viewHeight - halfHeight*0.7) * 0.5 - descriptionLayout.getHeight() * 0.5));
        } else if(descGravity == Gravity.BOTTOM)
        {
            // BOTTOM places the text below the 57.5% line, offset by three quarters of the
            // original card height.
            canvas.translate(centerX, (float) (viewHeight * 0.575 + linkRect.height() * 0.75 ));

        } else if(descGravity == Gravity.NO_GRAVITY)
        {
            canvas.translate(centerX, (float) (halfHeight * 0.7 + viewWidth * 0.5 ));
        }

        if(descriptionLayout != null)
        {
            descriptionLayout.draw(canvas);
        }

        canvas.restore();

        if(overlayVisible)
        {
            canvas.save();
            // Centers the overlay text vertically midway between the 57.5% line and the card top.
            canvas.translate(centerX, (float) (viewHeight * 0.575 + ((cardBounds.top - viewHeight * 0.575) / 2) -  overlayLayout.getHeight() * 0.5));
            if(overlayLayout != null)
            {
                overlayLayout.draw(canvas);
            }
            canvas.restore();
        }

        // topBand gets the vertical gradient; everything from its bottom to the view bottom is
        // filled with underlayPaint.
        if(showBorder)
        {
            canvas.drawRect(topBand, verticalFadePaint);
            canvas.drawRect(0, topBand.bottom, viewWidth, viewHeight, underlayPaint);
        }

        if(animStartTime == 0)
        {
            animStartTime = System.currentTimeMillis();
        }
        // Linear fraction of animDurationMs, clamped, then eased on the next line.
        animProgress = clamp ((System.currentTimeMillis()-animStartTime)/animDurationMs, 0, 1);

        // Cubic ease-out
        animProgress = 1 - Math.pow(1 - animProgress, 3);

        // Blends the accent fill from lastScrollFraction to targetScrollFraction. Example: from 0
        // to 1, half the duration gives eased 0.875, so the bar covers 87.5% of the card.
        scrollOffsetFraction = lastScrollFraction + (targetScrollFraction - lastScrollFraction) * animProgress;


        // During a transition the accent and, if requested, the link text fade out. Because of the
        // clamp, animProgress reaches exactly 1.0, which is what ends the transition.
        if(animating){
            if(accentVisible) accentPaint.setAlpha((int)(255*(1-animProgress)));
            if(fadeDescription) linkTextPaint.setAlpha((int)(255*(1-animProgress)));
            if(animProgress==1)
            {
                accentVisible = false;
                // resetOnFinish zeroes all three fractions, so the next setPercentage animates
                // from an empty bar.
                if(resetOnFinish){
                    resetOnFinish = false;
                    scrollOffsetFraction = 0;
                    lastScrollFraction = 0;
                    targetScrollFraction = 0;
                }
            }
        } else {
            // Outside a transition the accent fades in until full, then stays visible.
            if(!accentVisible) accentPaint.setAlpha((int)(255*animProgress));
            if(animProgress==1 ) accentVisible = true;

        }

        // The card morphs from its measured bounds (linkRect) toward innerCardBounds as
        // descProgress rises. The equality test skips the RectUtils call once the target is
        // reached.
        if(linkButtonEnabled) {
            if (!(cardBounds.left == innerCardBounds.left && cardBounds.right == innerCardBounds.right && cardBounds.top == innerCardBounds.top && cardBounds.bottom == innerCardBounds.bottom)) {
                cardBounds = RectUtils.interpolate(linkRect, innerCardBounds, descProgress);
            }
        }

        // The accent bar grows from the card's left edge. Example: an 800 px card at fraction 0.25
        // gives a 200 px bar.
        accentRect.left = cardBounds.left;
        accentRect.top = cardBounds.top;
        accentRect.bottom = cardBounds.bottom;
        accentRect.right = (int) (cardBounds.width()* scrollOffsetFraction+ accentRect.left);

        // Square with side 0.75 × card width, centered on the card; circleMaskBitmap is drawn into
        // it.
        centerRect.left = (int) (cardBounds.centerX() - cardBounds.width() * 0.5 * 0.75);
        centerRect.right = (int) (cardBounds.width() * 0.5 * 0.75 + cardBounds.centerX());
        centerRect.top = (int) (cardBounds.centerY() - cardBounds.width() * 0.5 * 0.75);
        centerRect.bottom = (int) (cardBounds.width() * 0.5 * 0.75 + cardBounds.centerY());

        offscreenCanvas.drawColor(Color.TRANSPARENT);
        // Repaints the card bitmap with the current background color, then draws the pill shape
        // (corner radius half the height) with maskPaint. The bitmap is layered over the border
        // fill and the accent bar, so its see-through parts reveal them.
        offscreenCanvas.drawPaint(backgroundPaint);
        offscreenCanvas.drawRoundRect(0, 0, offscreenBitmap.getWidth(), offscreenBitmap.getHeight(), (float) (offscreenBitmap.getHeight() * 0.5), (float) (offscreenBitmap.getHeight() * 0.5), maskPaint);
        canvas.drawRect(cardBounds, borderPaint);
        canvas.drawRect(accentRect, accentPaint);
        canvas.drawBitmap(offscreenBitmap, null, cardBounds, cardPaint);



            // Ring buttons grow with descProgress because every radius is multiplied by it.
            // Example: card height 100 at full progress gives a fill circle of radius 95 (1.9
            // scale) and a glow circle of radius 87.5 (1.75 scale).
            if(hasImage) {
                ringGlowPaint.setAlpha((int) (255 * descProgress));
                ringFillPaint.setAlpha((int) (255 * descProgress));
                ringStrokePaint.setAlpha((int) (255 * descProgress));
                canvas.drawBitmap(circleMaskBitmap, null, centerRect, ringStrokePaint);
                canvas.drawCircle(cardBounds.centerX(), cardBounds.centerY(), (float) (0.5 * cardBounds.height() * innerRingScale * descProgress), ringFillPaint);
                canvas.drawCircle(cardBounds.centerX(), cardBounds.centerY(), (float) (0.5 * cardBounds.height() * outerRingScale * descProgress), ringGlowPaint);


                // Save icon square: half its side is 0.3 × the outer ring radius. Example: radius
                // 87.5 gives a half-side of 26.25, so the icon is about 52 px wide.
                saveRect.left = (int) (cardBounds.centerX() - 0.5 * cardBounds.height() * outerRingScale * descProgress * 0.3);
                saveRect.right = (int) (0.5 * cardBounds.height() * outerRingScale * descProgress * 0.3 + cardBounds.centerX());
                saveRect.top = (int) (cardBounds.centerY() - 0.5 * saveRect.width());
                saveRect.bottom = (int) (cardBounds.centerY() + 0.5 * saveRect.width());


                // Repost button sits halfway between the card's left edge and the outer ring
                double repostCenterX = (cardBounds.left) + ((cardBounds.centerX() - (0.5 * cardBounds.height() * outerRingScale * descProgress)) - cardBounds.left) / 2;
                // Width is 15% of the card width and height follows the icon's aspect ratio.
                // Example: an 800 px card gives a 120 px box, and an icon twice as wide as tall
                // gives a 60 px height.
                repostRect.left = (int) (repostCenterX - cardBounds.width() * 0.15 * 0.5);
                repostRect.right = (int) (cardBounds.width() * 0.15 * 0.5 + repostCenterX);
                repostRect.top = (int) (cardBounds.centerY() - repostRect.width() * ((double) repostIcon.getHeight() / repostIcon.getWidth()) * 0.5);
                repostRect.bottom = (int) (cardBounds.centerY() + repostRect.width() * ((double) repostIcon.getHeight() / repostIcon.getWidth()) * 0.5);

                // Share button sits halfway between the outer ring and the card's right edge
                double shareCenterX = cardBounds.right - (cardBounds.right - (cardBounds.centerX() + 0.5 * cardBounds.height() * outerRingScale * descProgress)) / 2;
                // Share box is 13% of the card width, with height again following the icon's
                // aspect ratio.
                shareRect.left = (int) (shareCenterX - cardBounds.width() * 0.13 * 0.5);
                shareRect.right = (int) (cardBounds.width() * 0.13 * 0.5 + shareCenterX);
                shareRect.top = (int) (cardBounds.centerY() - shareRect.width() * ((double) shareIcon.getHeight() / shareIcon.getWidth()) * 0.5);
                shareRect.bottom = (int) (cardBounds.centerY() + shareRect.width() * ((double) shareIcon.getHeight() / shareIcon.getWidth()) * 0.5);

                actionIconPaint.setAlpha((int) (255 * descProgress));
                saveIconPaint.setAlpha((int) (255 * descProgress));
                canvas.drawBitmap(shareIcon, null, this.shareRect, actionIconPaint);
                canvas.drawBitmap(repostIcon, null, this.repostRect, actionIconPaint);
                canvas.drawBitmap(saveIcon, null, this.saveRect, saveIconPaint);
            }

        canvas.save();
        // Centers the link text vertically on the card and horizontally on the view.
        canvas.translate(centerX, (float) (cardBounds.centerY() - linkTextLayout.getHeight() * 0.5));
        linkTextLayout.draw(canvas);
        canvas.restore();

        // Login pill state: the pill outline, the gradient glow behind it and both icons fade in;
        // the arrow gets a gradient overlay.
        if(expanded)
        {

            ringPaint.setAlpha((int) (255 * fadeInProgress));
            iconPaint.setAlpha((int) (255 * fadeInProgress));
            horizontalFadePaint.setAlpha((int) (255 * fadeInProgress));
            fadePaint.setAlpha((int) (255 * fadeInProgress));

            // A corner radius of half the height makes the rectangle a full pill.
            canvas.drawRoundRect(cardRect, (float) (0.5 * cardRect.height()), (float) (0.5 * cardRect.height()), ringPaint);
            canvas.drawRect(shadowRect, horizontalFadePaint);
            canvas.drawBitmap(loginIcon, null, loginIconRect, iconPaint);
            canvas.drawBitmap(arrowIcon, null, arrowRect, iconPaint);
            canvas.drawRect(arrowRect, fadePaint);
        }
        // Counter track and thumb, with counterValue three track heights to the right and
        // pageIndex three track heights to the left.
        if(showCounters) {

            canvas.drawRoundRect(cardRectF, (float) (0.5 * cardRectF.height()), (float) (0.5 * cardRectF.height()), trackPaint);
            canvas.drawRoundRect(shiftedCardRect, (float) (0.5 * shiftedCardRect.height()), (float) (0.5 * shiftedCardRect.height()), thumbPaint);

            canvas.drawText("" + counterValue, (float) (cardRectF.right + 3 * cardRectF.height()), cardRectF.centerY() - digitBounds.exactCenterY(), counterPaint);
            canvas.drawText("" + pageIndex, (float) (cardRectF.left - 3 * cardRectF.height()), cardRectF.centerY() - digitBounds.exactCenterY(), counterPaint);
        }
        // Drawn last so the logo stays above every other layer.
        canvas.drawBitmap(logoBitmap, null, logoBounds, logoPaint);

        // Schedules the next frame, so the view keeps redrawing the whole time it is shown.
        invalidate();
    }


    /**
     * Accent bar fill fractions of the card width: the start of the current transition, the value
     * currently drawn and the target.
     */
    public double lastScrollFraction;
    public double scrollOffsetFraction;
    public double targetScrollFraction;
    /**
     * Math.min is applied last, so if min exceeds max the result is max.
     */
    public final double clamp(double x, double min, double max) {

        return Math.min(max, Math.max(min, x));
    }
    public int[] toArgbArray(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return new int[] {a, r, g, b}; // ARGB order
    }
    /**
     * Builds a gradient with (int) radius evenly spaced color stops (null positions), blending
     * color1 to color2. Example: radius 540 gives 540 colors, and i = 539 reaches ratio 1.
     * RadialGradient rejects fewer than two colors, so radius must be at least 2.
     */
    public RadialGradient makeRadialGradient(float cx, float cy, float radius, int color1, int color2, int[] dummy) {
        int steps = (int) radius;
        int[] colors = new int[steps];
        float[] stops = null;

        int[] argb1 = toArgbArray(color1);
        int[] argb2 = toArgbArray(color2);

        for (int i = 0; i < steps; i++) {
            float ratio = i / (radius - 1f);

            int a = (int) (argb1[0] + (argb2[0] - argb1[0]) * ratio);
            int r = (int) (argb1[1] + (argb2[1] - argb1[1]) * ratio);
            int g = (int) (argb1[2] + (argb2[2] - argb1[2]) * ratio);
            int b = (int) (argb1[3] + (argb2[3] - argb1[3]) * ratio);

            colors[i] = Color.argb(a, r, g, b);
        }

        return new RadialGradient(cx, cy, radius, colors, stops, Shader.TileMode.CLAMP);
    }
    /**
     * Swapped into descPaint by setDescription's isBold flag.
     */
    public Typeface boldTypeface;
    public Typeface regularTypeface;

    public TextPaint descPaint;
    public Bitmap userImage;
    public Paint ringPaint;
    public Paint maskPaint;
    /**
     * Square radial-gradient bitmap built once in onMeasure; drawn into centerRect behind the ring
     * buttons.
     */
    public Bitmap circleMaskBitmap;

    public Paint ringStrokePaint, horizontalFadePaint, fadePaint, verticalFadePaint;

    /**
     * Loads the icons as bitmaps, creates every paint with its starting alpha (most animated ones
     * start at 0 and fade in) and reads the status strings. Geometry and layouts wait for
     * onMeasure.
     */
    public LinkShareView(Context context, AttributeSet set) {
        super(context, set);

        // Scale factor for text sizes and stroke widths.
        density = context.getResources().getDisplayMetrics().density;

        logoBitmap = toBitmap(context.getDrawable(R.drawable.up_text_logo));
        loginIcon = toBitmap(context.getDrawable(R.drawable.log_in));
        arrowIcon = toBitmap(context.getDrawable(R.drawable.arrow_thin));
        saveIcon = toBitmap(context.getDrawable(R.drawable.baseline_save_alt_black_48dp));
        shareIcon = toBitmap(context.getDrawable(R.drawable.link_handler_share_post));
        repostIcon = toBitmap(context.getDrawable(R.drawable.link_handler_repost_post));

        backgroundPaint = new Paint();
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        logoPaint = new Paint();
        logoPaint.setColor(Color.WHITE);
        // Multiplying by white leaves the logo unchanged until changeBgColor installs an inverse
        // tint.
        logoPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
        logoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        logoPaint.setAlpha(255);

        iconPaint = new Paint();
        iconPaint.setColor(Color.WHITE);
        iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        iconPaint.setAlpha(0);

        tintPaint = new Paint();
        tintPaint.setColor(-15987700);
        tintPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        tintPaint.setAlpha(255);

        accentPaint = new Paint();
        // initAccentColor is a field initializer, which Java runs before this constructor body, so
        // it is already set here.
        accentPaint.setColor(initAccentColor);
        accentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.TRANSPARENT);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        maskPaint.setColorFilter(new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY));

        cardPaint = new Paint();
        cardPaint.setAntiAlias(true);
        cardPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth((float) (density * 1.25));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        strokePaint.setAlpha(0);

        borderPaint = new Paint();
        borderPaint.setColor(Color.DKGRAY);
        borderPaint.setAntiAlias(true);
        borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        borderPaint.setAlpha(255);

        linkTextPaint = new TextPaint();
        linkTextPaint.setColor(Color.WHITE);
        linkTextPaint.setTypeface(Typeface.create(ResourcesCompat.getFont(context, R.font.poppins), Typeface.BOLD));
        linkTextPaint.setTextSize((float) (density * 11));
        linkTextPaint.setAntiAlias(true);
        linkTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        linkTextPaint.setTextAlign(Paint.Align.CENTER);
        linkTextPaint.setAlpha(220);

        boldTypeface = Typeface.create(ResourcesCompat.getFont(context, R.font.cascadia), Typeface.BOLD);
        regularTypeface = Typeface.create(ResourcesCompat.getFont(context, R.font.cascadia), Typeface.NORMAL);

        descPaint = new TextPaint();
        descPaint.setColor(Color.WHITE);
        descPaint.setTypeface(regularTypeface);
        descPaint.setTextSize((float) (density * 10));
        descPaint.setAntiAlias(true);
        descPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        descPaint.setTextAlign(Paint.Align.CENTER);
        descPaint.setAlpha(255);

        ringPaint = new Paint();
        ringPaint.setColor(Color.WHITE);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth((float) (density * 1.25));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        ringPaint.setAlpha(0);

        horizontalFadePaint = new Paint();
        horizontalFadePaint.setColor(Color.WHITE);
        horizontalFadePaint.setAntiAlias(true);
        horizontalFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        horizontalFadePaint.setAlpha(0);

        fadePaint = new Paint();
        fadePaint.setColor(Color.WHITE);
        fadePaint.setAntiAlias(true);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        fadePaint.setAlpha(0);

        verticalFadePaint = new Paint();
        verticalFadePaint.setColor(Color.WHITE);
        verticalFadePaint.setAntiAlias(true);
        verticalFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        verticalFadePaint.setAlpha(0);

        underlayPaint = new Paint();
        underlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        underlayPaint.setColor(Color.WHITE);
        underlayPaint.setAlpha(0);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        thumbPaint.setColor(Color.BLACK);
        thumbPaint.setAlpha(150);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        trackPaint.setColor(Color.BLACK);
        trackPaint.setAlpha(45);

        counterPaint = new TextPaint();
        counterPaint.setColor(Color.BLACK);
        counterPaint.setTypeface(Typeface.create(ResourcesCompat.getFont(context, R.font.poppins), Typeface.BOLD));
        counterPaint.setTextSize((float) (density * 10));
        counterPaint.setAntiAlias(true);
        counterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        counterPaint.setTextAlign(Paint.Align.CENTER);
        counterPaint.setAlpha(150);

        userImagePaint = new Paint();
        userImagePaint.setColor(Color.WHITE);
        userImagePaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE , PorterDuff.Mode.MULTIPLY));
        userImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        userImagePaint.setAlpha(0);

        linkTitlePaint = new TextPaint();
        linkTitlePaint.setColor(Color.BLACK);
        linkTitlePaint.setTypeface(Typeface.create(ResourcesCompat.getFont(context, R.font.poppinsxtrabold), Typeface.BOLD));
        linkTitlePaint.setTextSize((float) (density * 14));
        linkTitlePaint.setAntiAlias(true);
        linkTitlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        linkTitlePaint.setTextAlign(Paint.Align.LEFT);
        linkTitlePaint.setAlpha(0);

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        circlePaint.setAlpha(255);

        circleBlurPaint = new Paint();
        circleBlurPaint.setColor(Color.WHITE);
        circleBlurPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        circleBlurPaint.setAntiAlias(true);
        circleBlurPaint.setAlpha(0);

        ringStrokePaint = new Paint();
        ringStrokePaint.setColor(Color.WHITE);
        ringStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        ringStrokePaint.setAntiAlias(true);
        ringStrokePaint.setAlpha(0);

        ringGlowPaint = new Paint();
        ringGlowPaint.setColor(Color.LTGRAY); // outer circle
        ringGlowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        ringGlowPaint.setAntiAlias(true);

        ringFillPaint = new Paint();
        ringFillPaint.setColor(Color.WHITE);
        ringFillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        ringFillPaint.setAntiAlias(true);

        saveIconPaint = new Paint();
        saveIconPaint.setColor(Color.WHITE);
        saveIconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        saveIconPaint.setAlpha(0);

        actionIconPaint = new Paint();
        actionIconPaint.setColor(Color.WHITE);
        actionIconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        actionIconPaint.setAlpha(0);

        overlayPaint = new TextPaint();
        overlayPaint.setColor(Color.BLACK);
        overlayPaint.setTypeface(Typeface.create(ResourcesCompat.getFont(context, R.font.cascadia), Typeface.BOLD));
        overlayPaint.setTextSize((float) (density * 13));
        overlayPaint.setAntiAlias(true);
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        overlayPaint.setTextAlign(Paint.Align.CENTER);
        overlayPaint.setAlpha(0);


        // Status texts used by showWaitingState, showNotIgUrl, showStoryShared and callers of
        // setDescription and showOverlayText.
        waitingText  = context.getResources().getString(R.string.other_share_no_internet_waiting);
        loadingText  = context.getResources().getString(R.string.other_share_loading_post_details);
        loginText  = context.getResources().getString(R.string.other_share_log_in_to_share);
        notIgUrlText  = context.getResources().getString(R.string.other_share_not_an_ig_url);
        notFollowText  = context.getResources().getString(R.string.other_share_does_not_follow_acc);
        notFollowPlaceholder  = context.getResources().getString(R.string.other_share_does_not_follow_acc_place_holder);
        processingFailedText  = context.getResources().getString(R.string.other_share_processing_failed);
        storySharedText  = context.getResources().getString(R.string.other_share_story_shared);
    }

    /**
     * descProgress times the processed-post fade-ins; fadeInProgress times the card-to-login-pill
     * switch.
     */
    public double descProgress;
    public double fadeInProgress;
    public Rect saveRect = new Rect();
    public Rect repostRect = new Rect();
    public Rect shareRect = new Rect();
    /**
     * Ring radii as multiples of half the card height; outerRingScale also sets where the repost,
     * share and save icons sit.
     */
    public double outerRingScale = 1.75;
    public double innerRingScale = 1.9;

    public void setBgColorView(BackgroundColorView bgColorView) {
        this.bgColorView = bgColorView;
    }

    /**
     * Overlay timeline state; overlayStartTime 0 makes onDraw start the timeline on the next
     * frame.
     */
    public boolean overlayVisible = false;
    public long overlayStartTime = 0;
    public double overlayProgress;
    public double overlayFadeInMs = 500;
    public double overlayHoldMs = 1000;

    /**
     * Restarts the overlay timeline with new text, red for errors and black otherwise. The layout
     * width is 62.3% of viewWidth, so this needs onMeasure to have run.
     */
    public void showOverlayText(String text, boolean isError)
    {
        overlayVisible = true;
        overlayStartTime = 0;

        if(isError){
            overlayPaint.setColor(Color.RED);
        } else {
            overlayPaint.setColor(Color.BLACK);
        }
        overlayLayout = new StaticLayout(text, overlayPaint, (int) (viewWidth * 0.623), Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
    }
    /**
     * Once a drag starts on the counter track, later moves keep reporting progress even outside
     * the track until ACTION_UP or ACTION_CANCEL.
     */
    public boolean linkTouchHeld = false;

    /**
     * Takes both spec sizes as-is, whatever the mode, then lays out every region. Example used
     * below: a 1000 × 2000 view gives halfHeight 1000 and centerX 500.
     */
    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        halfHeight = viewHeight/2;
        centerX = viewWidth/2;

        setMeasuredDimension(viewWidth,viewHeight);
        Logger.debug("LinkShareView", "onMeasure: "+viewHeight+" "+viewWidth+" "+density);

        // Bottom 18% strip. For 2000 px the strip is 1640..2000, so its height is 360 and its
        // center is 1820.
        cancelArea.top = (int) (viewHeight* 0.82);
        cancelArea.bottom = viewHeight;
        cancelArea.left = 0;
        cancelArea.right = viewWidth;

        // The card sits off-center in the strip: it extends 35% of the strip height above the
        // center and 12.5% below. Example: top 1694, bottom 1865, left 87, right 912.
        cardBounds.top = (int) (cancelArea.centerY() - cancelArea.height() * 0.5 * 0.7);
        cardBounds.bottom = (int) (cancelArea.height() * 0.5 * 0.25 + cancelArea.centerY());
        cardBounds.left = (int) (cancelArea.centerX() - cancelArea.width() * 0.5 * 0.825);
        cardBounds.right = (int) (cancelArea.width() * 0.5 * 0.825 + cancelArea.centerX());

        // A separate copy so the interpolation in onDraw keeps a fixed start after cardBounds is
        // replaced.
        Rect cardBoundsCopy = new Rect();
        cardBoundsCopy.left = cardBounds.left;
        cardBoundsCopy.right = cardBounds.right;
        cardBoundsCopy.top = cardBounds.top;
        cardBoundsCopy.bottom = cardBounds.bottom;
        linkRect = cardBoundsCopy;

        // 90% of the card height; the width is that height scaled by the constant, centered on
        // centerX.
        innerCardBounds.top = (int) (cardBounds.centerY() - cardBounds.height() * 0.5 * 0.9);
        innerCardBounds.bottom = (int) (cardBounds.height() * 0.5 * 0.9 + cardBounds.centerY());
        innerCardBounds.left = (int) (centerX - innerCardBounds.height() * 4.52991452991453 * 0.5);
        innerCardBounds.right = (int) (innerCardBounds.height() * 4.52991452991453 * 0.5 + centerX);

        // Logo: left edge at 3.5% of the width, 20% of the width wide, top at 0.65 × its own
        // width, height from the bitmap's aspect ratio.
        logoBounds.left = (int) (0.035 * viewWidth);
        logoBounds.right = (int) (logoBounds.left + 0.2 * viewWidth);
        logoBounds.top = (int) (0.65 * logoBounds.width());
        logoBounds.bottom = (int) (logoBounds.top + (logoBounds.width() * ((double) logoBitmap.getHeight() / logoBitmap.getWidth())));

        // Recreated on every measure at the card size; createBitmap throws if either dimension is
        // zero.
        offscreenBitmap = Bitmap.createBitmap(cardBounds.width(), cardBounds.height(), Bitmap.Config.ARGB_8888);
        offscreenCanvas = new Canvas(offscreenBitmap);
        offscreenCanvas.drawColor(Color.TRANSPARENT);
        offscreenCanvas.drawColor(Color.BLACK);

        offscreenCanvas.drawRoundRect(0, 0, cardBounds.width(), cardBounds.height(), (float) (0.5 * cardBounds.height()), (float) (0.5 * cardBounds.height()), maskPaint);

        // Login pill centered on y = (viewHeight - S)/2 + S with S = viewWidth*0.5 +
        // halfHeight*0.7, and 0.15*halfHeight tall. Example: S = 1200, center 1600, top 1525,
        // bottom 1675, width 425.
        cardRect.top = (float) ((viewHeight - (viewWidth* 0.5 + halfHeight* 0.7)) / 2.0 + (viewWidth* 0.5 + halfHeight* 0.7) - halfHeight* 0.075);
        cardRect.bottom = (float) (halfHeight* 0.075 + ((viewHeight - (viewWidth* 0.5 + halfHeight* 0.7)) / 2.0 + (viewWidth* 0.5 + halfHeight* 0.7)));

        cardRect.left = (float) (centerX - viewWidth * 0.425 * 0.5);
        cardRect.right = (float) (viewWidth * 0.425 * 0.5 + centerX);

        // Login icon is 30% of the pill height, starts half a pill height in from the left and
        // takes its width from the icon's aspect ratio.
        loginIconRect.top = (int) (cardRect.centerY() - 0.15 * cardRect.height());
        loginIconRect.bottom = (int) (cardRect.centerY() + 0.15 * cardRect.height());
        loginIconRect.left = (int) ((cardRect.left + cardRect.height() * 0.5));
        loginIconRect.right = (int) (loginIconRect.left + loginIconRect.height() * ((double) loginIcon.getWidth() / loginIcon.getHeight()));

        arrowRect.top = loginIconRect.top;
        arrowRect.bottom = loginIconRect.bottom;
        // Arrow starts 5% of the pill width past the pill center and shares the login icon's
        // height.
        arrowRect.left = (int) (((int) (cardRect.centerX())) + cardRect.width() * 0.05);
        arrowRect.right = (int) (arrowRect.left + arrowRect.height() * ((double) arrowIcon.getWidth() / arrowIcon.getHeight()));



        // Glow area is the pill expanded by 25% of its height vertically and 10% of its width
        // horizontally.
        shadowRect.top = (int) (cardRect.top - 0.25 * cardRect.height());
        shadowRect.bottom = (int) (cardRect.bottom + 0.25 * cardRect.height());
        shadowRect.left = (int) (cardRect.left - 0.1 * cardRect.width());
        shadowRect.right = (int) (cardRect.right + 0.1 * cardRect.width());

        // Band from 57.5% of the height down to the card top, then its bottom is raised by 10% of
        // the band height. Example: 1150..1694 becomes 1150..1639.
        topBand.left = 0;
        topBand.right = viewWidth;
        topBand.top = (int) (viewHeight * 0.575);
        topBand.bottom = cardBounds.top;
        topBand.bottom = (int) (topBand.bottom - topBand.height()*0.1);

        // Counter track: half the view width, centered, its top 0.35 card heights below the 57.5%
        // line, thickness 7.5% of the card height.
        cardRectF.top = (float) (viewHeight * 0.575 + 0.35*cardBounds.height());
        cardRectF.bottom = (float) (cardRectF.top + cardBounds.height()* 0.075);
        cardRectF.left = (float) (centerX - viewWidth* 0.25);
        cardRectF.right = (float) (centerX + viewWidth* 0.25);

        // Only vertical bounds are known here; the thumb's horizontal extent depends on the media
        // count from onProcessingFinished.
        baseCardRect.top = cardRectF.top;
        baseCardRect.bottom = cardRectF.bottom;
        shiftedCardRect.top = cardRectF.top;
        shiftedCardRect.bottom = cardRectF.bottom;

        // Square avatar half the card height tall, its bottom a quarter card height above the 15%
        // line, indented half a card height from the left.
        userImageRect.bottom = (int) (0.15*viewHeight - 0.25*cardBounds.height());
        userImageRect.top = (int) (userImageRect.bottom - 0.5*cardBounds.height());
        userImageRect.left = (int) (0.5*cardBounds.height());
        userImageRect.right = userImageRect.left + userImageRect.height();

        fullScreenRect.left = 0;
        fullScreenRect.right = viewWidth;
        fullScreenRect.top = 0;
        fullScreenRect.bottom = viewHeight;

        // Radial gradient centered horizontally at 47.5% of the height, with a radius of half the
        // width.
        float x_small = centerX, y_small = (float) (fullScreenRect.bottom * 0.475);
        float radius_small = centerX;

        // Pairs gradientColors with gradientPositions index by index; LinearGradient requires
        // equal lengths, and both have 17 entries. It spans the pill plus 5% of its width on each
        // side.
        horizontalFadePaint.setShader(new LinearGradient(
                (float) (cardRect.left-cardRect.width()*0.05), cardRect.centerY(), (float) (cardRect.right+cardRect.width()*0.05), cardRect.centerY(),
                gradientColors, gradientPositions, Shader.TileMode.CLAMP
        ));

        fadePaint.setShader(new LinearGradient(
                arrowRect.left, arrowRect.centerY(), arrowRect.right, arrowRect.centerY(),
                Color.BLACK, Color.WHITE, Shader.TileMode.CLAMP
        ));

        // Vertical gradient over exactly the topBand span.
        verticalFadePaint.setShader(new LinearGradient(
                centerX, topBand.top, centerX, topBand.bottom,
                16777215, Color.WHITE, Shader.TileMode.CLAMP
        ));

        circlePaint.setShader(makeRadialGradient(
                x_small, y_small, radius_small,
                Color.BLACK, 16777215, null
        ));

        // Built only on the first measure; later measures keep the first bitmaps even if the size
        // changes.
        if(gradientBitmap == null)
        {
            gradientBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(gradientBitmap);
            c.drawCircle(x_small, y_small, radius_small, circlePaint);
            // Second gradient centered in a viewWidth square, for circleMaskBitmap.
            circlePaint.setShader(makeRadialGradient(
                    centerX, centerX, centerX,
                    Color.BLACK, 16777215, null
            ));

            circleMaskBitmap = Bitmap.createBitmap(viewWidth, viewWidth, Bitmap.Config.ARGB_8888);
            c = new Canvas(circleMaskBitmap);
            c.drawCircle(centerX, centerX, centerX, circlePaint);
        }



        counterPaint.getTextBounds("0123456789", 0, "0123456789".length(), digitBounds);

        // Rebuilds the link layout, whose width is 90% of the card measured above.
        setLink(linkText);
        // Re-applies pending status screens now that halfHeight exists, because setDescription
        // sizes its layout from it.
        if(active == false){
            showWaitingState();
        }
        // Not-a-link state: shows the message, makes the stroke red and fully opaque, and hides
        // the border fill.
        if(noLinkFlag){
            showNotIgUrl();
            strokePaint.setColor(Color.RED);
            strokePaint.setAlpha(255);
            borderPaint.setAlpha(0);
        }
        if(storyShared){
            showStoryShared();
        }



    }

    public Bitmap gradientBitmap;
    /**
     * Colors for the login glow gradient, matched one to one with gradientPositions.
     */
    public int[] gradientColors = {
            -65729,
            -92604,
            -45241,
            -57783,
            -62646,
            -65462,
            -1441651,
            -2555708,
            -3342101,
            -3735297,
            -3866369,
            -4521729,
            -6029057,
            -7798529,
            -14140929,
            -16756481,
            -16721949
    };
    /**
     * Stops rising from 0 to 1, one per entry in gradientColors.
     */
    public float[] gradientPositions = {
            0.00f,
            0.09f,
            0.17f,
            0.23f,
            0.26f,
            0.28f,
            0.36f,
            0.44f,
            0.51f,
            0.56f,
            0.62f,
            0.67f,
            0.73f,
            0.78f,
            0.88f,
            0.93f,
            1.00f
    };

    public Rect topBand = new Rect();

    /**
     * Read by onDraw to place the description: TOP, CENTER, BOTTOM or NO_GRAVITY.
     */
    public int descGravity = Gravity.TOP;
    public boolean showDescription = false, showBorder= false;

    public int initAccentColor = -34817;




    public String waitingText, loadingText, loginText, notIgUrlText, notFollowText, notFollowPlaceholder, processingFailedText, storySharedText;
    public long descStartTime = 0;
    /**
     * Shows text sized fontSizeFactor × density. The layout width is 0.65 × halfHeight (650 px for
     * halfHeight 1000). descStartTime is not reset, so an already finished fade stays finished.
     */
    public void setDescription(String text, double fontSizeFactor, int gravity, int color, boolean isBold, boolean showBorder) {
        Logger.debug("LinkShareView", "setDescription: ");

        this.showDescription = true;
        this.showBorder = showBorder;
        this.descGravity = gravity;

        if(isBold)
            descPaint.setTypeface(boldTypeface);
        else
            descPaint.setTypeface(regularTypeface);

        descPaint.setTextSize((float) (fontSizeFactor * density));
        descPaint.setColor(color);

        descriptionLayout = new StaticLayout(text, descPaint, (int) (halfHeight*0.65), Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
    }

    /**
     * Black background, then a transition toward a full bar that fades the accent out and resets
     * the fractions on finish, with the waiting message centered. startTransition must follow
     * setPercentage, because setPercentage clears animating.
     */
    public final void showWaitingState() {
        changeBgColor(Color.BLACK);
        setPercentage(1);
        startTransition(true, false);
        setDescription(waitingText,  11, Gravity.CENTER , Color.WHITE, false, false);
    }

    /**
     * Arms the transition; onDraw runs it over animDurationMs using these flags.
     */
    public final void startTransition(boolean resetOnFinish, boolean fadeDescription){
        this.resetOnFinish = resetOnFinish;
        this.fadeDescription = fadeDescription;
        animating = true;
    }

    public void showNotIgUrl(){
        this.noLinkFlag = true;
        setDescription(notIgUrlText,  15, Gravity.CENTER , Color.WHITE, false, false);
    }
    public void showStoryShared(){
        this.storyShared = true;
        setDescription(storySharedText,  12, Gravity.CENTER , Color.WHITE, false, false);
    }

    /**
     * Turns the background white only while waiting for processing and when none of the blocking
     * states (expanded, not-a-link, story shared, skipBgAnim) applies.
     */
    public final void applyIdleBackground() {
        if (expanded) return;
        if (noLinkFlag) return;
        if (!waitingForProcess) return;
        if (skipBgAnim) return;
        if (storyShared) return;

        changeBgColor(Color.WHITE);
    }
    /**
     * stateTransition is 0 before the first report, 1 online and -1 offline. The first online
     * report calls applyIdleBackground while skipBgAnim is still true, so it returns without a
     * change. Offline from either state shows the waiting screen. Coming back online from -1
     * clears skipBgAnim before applying the white background. Repeated reports of the same state
     * only update active.
     */
    public void onInternetAvailabilityChange(boolean enabled)
    {
        active = enabled;

        if(active)
        {
            if(stateTransition == 0)
            {
                applyIdleBackground();
                stateTransition = 1;
            }
            if(stateTransition == -1)
            {
                skipBgAnim = false;
                stateTransition = 1;
                applyIdleBackground();
            }
        } else
        {
            if(stateTransition == 0)
            {
                showWaitingState();

                stateTransition = -1;
            }
            if(stateTransition == 1)
            {
                skipBgAnim = true;

                stateTransition = -1;
                showWaitingState();
            }
        }

    }
    /**
     * skipBgAnim starts true, so the background stays put until a real offline-to-online change.
     */
    public boolean active = true, skipBgAnim=true;
    public int stateTransition = 0;
    public boolean animating = false;
    public boolean accentVisible = true;
    public boolean resetOnFinish = false;
    public boolean fadeDescription = false;
    public boolean hasImage = false;

    /**
     * Layout width is 90% of cardBounds, so the text wraps inside the card; before onMeasure that
     * width is 0.
     */
    public void setLink(String text) {
        this.linkText = text;
        linkTextLayout = new StaticLayout(text, linkTextPaint, (int) (0.9*cardBounds.width()), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
    }
    public StaticLayout overlayLayout;
    public StaticLayout descriptionLayout;
    public TextPaint overlayPaint;

    // Starts animating the accent bar from its current fill towards the given fraction
    public void setPercentage(double percent) {
        // Starting from the currently drawn fraction avoids a jump when a new target arrives
        // mid-animation.
        lastScrollFraction = scrollOffsetFraction;
        targetScrollFraction = percent;
        // Restarts the ease on the next frame; clearing animating makes this a fade-in of the
        // accent rather than a fade-out.
        animStartTime = 0;
        animating = false;
    }

    @Override
    public void onScrolled(double scrollDelta, int startPosition) {
        // startPosition is 0-based; the counter shows it as 1-based.
        pageIndex = startPosition+1;
        setScroll(scrollDelta);
    }

    @Override
    public void onPageChanged(int destPosition) {

    }

    public long fadeStartTime;
    /**
     * Switches onDraw from the link card to the login pill and enables the pill's touch region.
     */
    public boolean expanded = false;
    /**
     * Enables the retry region over a centered description.
     */
    public boolean descriptionTouchable = false;
    public String linkText = "Oops! No Link available yet!";
    public String linkTitle;
    public boolean noLinkFlag = false;
    public boolean storyShared = false;
    public boolean bgFixed = false;
    public boolean linkButtonEnabled = false;

    /**
     * Regions are tested independently, so one event can trigger more than one callback. The login
     * and retry checks fire for any action inside their bounds, while the ring buttons fire only
     * on ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(expanded && event.getX() > cardRect.left && event.getX() < cardRect.right && event.getY() > cardRect.top && event.getY() < cardRect.bottom)
        {
            if(callback != null){
                callback.onLoginSelected();
            }
        }

        if(descriptionTouchable)
        {
            // Retry box matches the description layout: 0.65 × halfHeight wide and centered, with
            // vertical bounds from the CENTER gravity placement.
            if(event.getX() > centerX - halfHeight * 0.65 * 0.5
                    && event.getX() < halfHeight * 0.65 * 0.5 + centerX
            ) {
                if (event.getY() > (float) (halfHeight * 0.7 + (viewHeight - halfHeight * 0.7) * 0.5 - descriptionLayout.getHeight() * 0.5)
                        && event.getY() < (float) (halfHeight * 0.7 + (viewHeight - halfHeight * 0.7) * 0.5 + descriptionLayout.getHeight() * 0.5)) {
                    if (callback != null) {
                        callback.onRetrySelected();
                    }
                }
            }
        }

        // Hit area stretches 0.15 card heights above the track and 0.5 below. Progress is (x -
        // left) / width; for a track spanning 250..750, x = 500 gives 0.5, and a held drag past
        // either end reports values below 0 or above 1.
        if(showCounters) {
            if(
                (event.getX() > cardRectF.left
                &&
                event.getX() < cardRectF.right
                &&
                event.getY() > (float) (cardRectF.top - 0.15*cardBounds.height())
                &&
                event.getY() < (float) (cardRectF.bottom + 0.5*cardBounds.height())
            ) || linkTouchHeld)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    linkTouchHeld = true;
                }

                if(linkTouchHeld){
                    callback.onProgress((event.getX() - cardRectF.left)/cardRectF.width());

                }
            }
        }

        // Download region is a square around the card center with half-side equal to the fill
        // circle's radius, so it grows with descProgress.
        if(linkButtonEnabled)
        {if (event.getX() > cardBounds.centerX() - 0.5 * cardBounds.height() * innerRingScale * descProgress && event.getX() < cardBounds.centerX() + 0.5 * cardBounds.height() * innerRingScale * descProgress &&
                event.getY() > cardBounds.centerY() - 0.5 * cardBounds.height() * innerRingScale * descProgress && event.getY() < cardBounds.centerY() + 0.5 * cardBounds.height() * innerRingScale * descProgress
        ) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (callback != null)
                    callback.onDownloadSelected();
            }
        }

        // Repost covers the card from its left edge to the fill circle. It is guarded by
        // RectUtils.isEmpty on repostRect, which onDraw fills only once an image is shown.
        if(!RectUtils.isEmpty(repostRect) && (
                event.getX() > cardBounds.left && event.getX() < cardBounds.centerX() - 0.5 * cardBounds.height() * innerRingScale * descProgress
                        &&  event.getY() > cardBounds.top && event.getY() < cardBounds.bottom
        )) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (callback != null)
                    callback.onRepostSelected();
            }
        }

        if(!RectUtils.isEmpty(shareRect)) {
            // Share covers the card from the fill circle's right edge to the card's right edge.
            if (event.getX() > cardBounds.centerX() + 0.5 * cardBounds.height() * innerRingScale * descProgress && event.getX() < cardBounds.right
                    &&  event.getY() > cardBounds.top && event.getY() < cardBounds.bottom
            ) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (callback != null)
                        callback.onShareSelected();
                }
            }
        }
        }

        // Ends a track drag so later moves stop reporting progress.
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            linkTouchHeld = false;
        }
        // Returning true on ACTION_DOWN makes Android deliver the rest of the gesture (moves and
        // up) to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            return true;
        else
            return super.onTouchEvent(event);
    }

    /**
     * Only the first call switches to the processed-post state; later calls just update the flags
     * at the end. user and its username must be non-null, since length() is called on the name.
     */
    public void onProcessingFinished(Bitmap image, Profile user, String description, double mediaCount) {
        Logger.error("LinkShareView", "onProcessingFinished: ");

        if (!this.processingDone) {
            this.userImage = image;
            this.counterValue = (int) mediaCount;
            this.linkTitle = user.getUsername();
            linkTitlePaint.getTextBounds(linkTitle, 0, linkTitle.length(), textBounds);
            this.hasImage = true;

            // The literal has a zero alpha byte, but onDraw sets descPaint's alpha every frame, so
            // only its RGB value matters.
            setDescription(description, 11, Gravity.BOTTOM, 0x3F3F3F, false, true);
            // Replays the descProgress fade-in for the avatar, rings, icons and description.
            descStartTime = 0;

            baseCardRect.left = cardRectF.left;
            // The thumb is 1/mediaCount of the track. For example, a 500 px track with mediaCount 4
            // gives a 125 px thumb.
            baseCardRect.right = (float) (cardRectF.left + cardRectF.width() / mediaCount);
            // Redraws the thumb at the start of the track with its new width.
            setScroll(0);
            showCounters = true;
            linkButtonEnabled = true;
            // Target a full bar, then a transition that fades the accent and link text out without
            // resetting the fractions.
            setPercentage(1);
            startTransition(false, true);
            scrollDurationMs = 1000;
        }

        this.waitingForProcess = false;
        this.descriptionTouchable = false;
        this.processingDone = true;
    }

    /**
     * Gate for applyIdleBackground; onProcessingFinished clears it.
     */
    public boolean waitingForProcess = false;
    public boolean processingDone = false;
    public ProgressListener callback;

    public void setCallback(ProgressListener callback) {
        this.callback = callback;
    }

    /**
     * Start of the logo intro; 0 until the first frame.
     */
    public long startTime;
    public double bgDurationMs=1500;
    public double density;
    public Bitmap offscreenBitmap;
    public Canvas offscreenCanvas;


    /**
     * Full-view rectangle that gradientBitmap is stretched into.
     */
    public Rect fullScreenRect = new Rect();
    public Rect centerRect = new Rect();
    /**
     * Bottom strip from which the card geometry is derived in onMeasure.
     */
    public Rect cancelArea = new Rect();


    public Paint borderPaint;
    public TextPaint linkTextPaint;
    public RectF cardRect = new RectF();
    public Rect loginIconRect = new Rect();
    public Rect arrowRect = new Rect();
    public Rect accentRect = new Rect();
    /**
     * The card's measured bounds, kept fixed as the start of the card morph.
     */
    public Rect linkRect = new Rect();
    public Rect innerCardBounds = new Rect();
    public Rect shadowRect = new Rect();

    /**
     * A BitmapDrawable gives its own bitmap back, not a copy. Any other drawable is drawn into a
     * new bitmap at its intrinsic size, and createBitmap throws when that size is not positive.
     */
    public Bitmap toBitmap(Drawable icon) {
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        icon.draw(canvas);

        return bitmap;
    }
}
