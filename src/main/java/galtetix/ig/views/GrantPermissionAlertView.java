/*
 * Shows a full-view message asking for storage permission as a timed overlay. Once animating is
 * set true, each onDraw fades a near-opaque white background and the centered text in over 500 ms,
 * holds them for 1500 ms, fades them out over 500 ms and then clears animating. onMeasure lays out
 * the text to fit the measured width, and the constructor prepares the bold, density-scaled paint.
 * While animating, touch events are reported as handled.
 */
package galtetix.ig.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.annotation.SuppressLint;

import androidx.core.content.res.ResourcesCompat;

import app.log.Logger;

import galtetix.ig.R;

public class GrantPermissionAlertView extends View {

    public TextPaint textPaint;
    public StaticLayout textLayout;

    public long startTime;
    public double alphaProgress;
    public boolean animating = false;

    /**
     * This value has no alpha byte, so the initial color is fully transparent.
     */
    public int backgroundColor = 0xFFFFFF;
    /**
     * Also used as the length of the fade-out.
     */
    public double fadeInDuration = 500;
    public double holdDuration = 1500;
    public double density;

    public int viewHeight;
    public int viewWidth;

    public int centerX;
    public int centerY;


    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Returning true while the overlay is showing marks touches as handled; while idle, they
        // are left unhandled.
        return animating;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(animating) {
            if (startTime == 0L) startTime = System.currentTimeMillis();

            if (System.currentTimeMillis() - startTime < fadeInDuration) {
                // Cubic ease-out: at 250 ms, 1 - 0.5^3 = 0.875, giving background alpha 210 and
                // text alpha 223. The cap of 240 matches the 0xF0 alpha of the hold color.
                alphaProgress = 1.0d - Math.pow(1.0 - (((double) (System.currentTimeMillis() - startTime)) / fadeInDuration), 3);
                backgroundColor = Color.argb((int) (alphaProgress * 240.0d), 255, 255, 255);
                textPaint.setAlpha((int) (alphaProgress * 255.0d));
            } else if (System.currentTimeMillis() - startTime < fadeInDuration + holdDuration) {
                backgroundColor = 0xf0ffffff;
                textPaint.setAlpha(0xff);
            } else if (System.currentTimeMillis() - startTime < fadeInDuration + holdDuration + fadeInDuration) {
                // Mirrors the fade-in as (1 - u)^3, where u is the fraction of the fade-out
                // elapsed, so the value falls from 1 to 0.
                alphaProgress = Math.pow(1.0 - (((double) (System.currentTimeMillis() - startTime)) - (fadeInDuration + holdDuration)) / fadeInDuration, 3);
                backgroundColor = Color.argb((int) (alphaProgress * 240.0d), 255, 255, 255);
                textPaint.setAlpha((int) (alphaProgress * 255.0d));
            } else {
                backgroundColor = Color.TRANSPARENT;
                textPaint.setAlpha(0);
                // Clearing animating stops the redraw loop and leaves onDraw and onTouchEvent
                // idle.
                animating = false;
            }

            canvas.drawColor(backgroundColor);
            canvas.save();
            // Shifts the layout up by half its height so its middle sits on centerY, with the
            // horizontal center of the view as the x origin.
            canvas.translate(centerX, (float) (centerY - textLayout.getHeight() * 0.5));
            textLayout.draw(canvas);
            canvas.restore();
            this.invalidate();
        }
    }

    @SuppressLint({"DrawAllocation"})
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        viewWidth = MeasureSpec.getSize(widthSpec);
        viewHeight = MeasureSpec.getSize(heightSpec);
        centerY = viewHeight / 2;
        centerX = viewWidth / 2;

        setMeasuredDimension(viewWidth, viewHeight);

        Logger.debug("GPA View", "onMeasure: " + viewHeight + " " + viewWidth + " " + density);
        // The layout is rebuilt on each measure, wrapping the text at 62.3% of the view width with
        // 1.2 line spacing. onDraw reads it, so the view must be measured before it animates.
        textLayout = new StaticLayout("Please grant Storage Permissions to download/repost the post."
                , textPaint, (int) (viewWidth * 0.623)
                , Layout.Alignment.ALIGN_NORMAL
                , 1.2f, 0.0f, false);

    }

    public GrantPermissionAlertView(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.density = context.getResources().getDisplayMetrics().density;
        this.textPaint = new TextPaint();


        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.create(ResourcesCompat.getFont(context, R.font.cascadia), Typeface.BOLD));
        // The text size is 13 multiplied by display density, so it scales with screen density.
        textPaint.setTextSize((float)(density * 13));
        textPaint.setAntiAlias(true);
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text stays invisible until the fade-in raises its alpha.
        textPaint.setAlpha(0);
    }
}
