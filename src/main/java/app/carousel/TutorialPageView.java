/*
 * Draws a tutorial page: a background bitmap stretched over the whole view and two foreground
 * bitmaps whose rectangles move with a scroll value. leftLayout and rightLayout hold fractions of
 * the view size, which onMeasure turns into pixel target rectangles. setScroll builds start and
 * end rectangles from those targets once the view has a size. onDraw picks one of them by the sign
 * of scroll, passes it to RectUtils.interpolate with the target, and redraws continuously.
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
import android.graphics.RectF;
import android.view.View;

import app.log.Logger;
import app.log.RectUtils;

public class TutorialPageView extends View {

    public Paint paint;
    public Bitmap bgImage, leftImage, rightImage;
    public RectF bgRect = new RectF();
    public RectF leftTargetRect = new RectF(), leftStartRect = new RectF(), leftEndRect = new RectF();
    public RectF rightTargetRect = new RectF(), rightStartRect = new RectF(), rightEndRect = new RectF();
    /**
     * onMeasure reads these as fractions of width and height; left 0.1 of a width of 1000 gives a
     * target left edge of 100 pixels.
     */
    public RectF leftLayout = new RectF();
    public RectF rightLayout = new RectF();
    public double density;
    public int width, height;
    /**
     * A negative value pairs the target with the end rectangles; zero or positive pairs it with
     * the start rectangles.
     */
    public float scroll;

    public TutorialPageView(Context context) {
        super(context);
        this.density = context.getResources().getDisplayMetrics().density;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        this.paint.setColor(Color.WHITE);
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.bgImage != null)
            canvas.drawBitmap(this.bgImage, null, this.bgRect, this.paint);
        if (this.leftImage != null) {
            // The fraction is 1 at scroll 0 and falls by 0.8 per unit of scroll in either
            // direction, so scroll -0.5 or 0.5 gives 0.6. The right image uses 1.2, giving 0.4 at
            // the same scroll.
            RectF currentTarget = (scroll < 0) ? leftEndRect : leftStartRect;
            RectF rect = RectUtils.interpolate(currentTarget, leftTargetRect, scroll < 0 ? (1 + scroll * 0.8) : 1 - scroll * 0.8);
            canvas.drawBitmap(this.leftImage, null, rect, this.paint);
        }
        if (this.rightImage != null) {
            RectF currentTarget = (scroll < 0) ? rightEndRect : rightStartRect;
            RectF rect = RectUtils.interpolate(currentTarget, rightTargetRect, scroll < 0 ? (1 + scroll * 1.2) : 1 - scroll * 1.2);
            canvas.drawBitmap(this.rightImage, null, rect, this.paint);
        }
        // Requests another frame every time, so the view redraws even when scroll is unchanged.
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        Logger.debug("Tutorial Page View", "onMeasure: " + width + " " + height + " " + this.density);

        this.bgRect.left = 0;
        this.bgRect.right = width;
        this.bgRect.top = 0;
        this.bgRect.bottom = height;

        // Converts the layout fractions into pixels; the results feed both drawing and the start
        // and end rectangles built in setScroll.
        this.leftTargetRect.left = width * (leftLayout.left);
        this.leftTargetRect.right = width * (leftLayout.right);
        this.leftTargetRect.top = height * (leftLayout.top);
        this.leftTargetRect.bottom = height * (leftLayout.bottom);

        this.rightTargetRect.left = width * (rightLayout.left);
        this.rightTargetRect.right = width * (rightLayout.right);
        this.rightTargetRect.top = height * (rightLayout.top);
        this.rightTargetRect.bottom = height * (rightLayout.bottom);
    }

    public void setBgImage(Bitmap bitmap) {
        this.bgImage = bitmap;
    }

    /**
     * Each start and end rectangle is built from the current targets only while it is still empty
     * and the view has a size. Calls before the first measure leave them empty, and a later resize
     * does not rebuild them.
     */
    public void setScroll(float scroll) {
        this.scroll = scroll;
        if (RectUtils.isEmpty(leftStartRect) && height != 0 && width != 0) {
            leftStartRect = RectUtils.offsetY(leftTargetRect, height - leftTargetRect.top);
        }
        if (RectUtils.isEmpty(rightStartRect) && height != 0 && width != 0)
            rightStartRect = RectUtils.offsetY(rightTargetRect, rightTargetRect.bottom);
        if (RectUtils.isEmpty(leftEndRect) && height != 0 && width != 0)
            leftEndRect = RectUtils.offsetY(leftTargetRect, leftTargetRect.bottom);
        if (RectUtils.isEmpty(rightEndRect) && height != 0 && width != 0)
            rightEndRect = RectUtils.offsetY(rightTargetRect, height - rightTargetRect.top);
        invalidate();
    }
}
