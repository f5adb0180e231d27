/*
 * Draws a tutorial control bar: a white rounded shape at the bottom right holding a next or finish
 * icon, and a translucent dark rounded shape at the bottom left holding a back icon. onMeasure
 * computes every rectangle from the measured size and the bottom padding, and onDraw paints from
 * those rectangles. A touch-down inside either shape is passed to the LayoutListener as next,
 * finish or back. setCallback has to run before the first measure pass, because onMeasure and
 * onTouchEvent call the callback without a null check.
 */
package galtetix.ig.views;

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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.callback.LayoutListener;
import app.log.Logger;
import app.log.RectUtils;

import lib.common.shared.helpers.CommonUtils;

import galtetix.ig.R;

public class TutorialControlView extends View {
  public int viewWidth;
  public int viewHeight;
  public int halfWidth;
  public double density;

  public RectF primaryRect = new RectF();
  public RectF secondaryRect = new RectF();

  public Paint fillPaint;
  public Paint overlayPaint;

  public Bitmap nextIcon;
  public Bitmap backIcon;
  public Bitmap finishIcon;

  public Rect nextRect = new Rect();
  public Rect backRect = new Rect();
  public Rect finishRect = new Rect();

  public int bottomPadding;
  /**
   * When true, the finish icon replaces the next icon, and a tap on the right shape calls
   * onFinishSelected instead of onNextSelected.
   */
  public boolean isFinalStep = false;

  public LayoutListener callback;

  public TutorialControlView(Context context, AttributeSet attrs) {
    super(context, attrs);

    density = context.getResources().getDisplayMetrics().density;

    fillPaint = new Paint();
    fillPaint.setColor(Color.WHITE);
    fillPaint.setAntiAlias(true);

    overlayPaint = CommonUtils.applyXfermode(fillPaint, new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    overlayPaint.setColor(0xFF090909);
    overlayPaint.setAntiAlias(true);
    overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    overlayPaint.setAlpha(150);

    nextIcon = drawableToBitmap(context.getDrawable(R.drawable.tutorial_next));
    backIcon = drawableToBitmap(context.getDrawable(R.drawable.tutorial_back));
    finishIcon = drawableToBitmap(context.getDrawable(R.drawable.tutorial_finish));
  }

  /**
   * A BitmapDrawable hands back its own bitmap; any other drawable is drawn at its intrinsic size
   * into a new ARGB_8888 bitmap, so it needs a positive intrinsic width and height.
   */
  public Bitmap drawableToBitmap(Drawable drawable) {
    if (drawable instanceof BitmapDrawable) {
      return ((BitmapDrawable) drawable).getBitmap();
    }

    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    drawable.draw(canvas);

    return bitmap;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Both shapes use a corner radius of 0.8 times the distance from primaryRect's top to the view
    // bottom. For example, a height of 1000 with no padding gives a top of 905 and a radius of 76.
    canvas.drawRoundRect(primaryRect, (float) ((this.viewHeight - primaryRect.top) * 0.8), (float) ((this.viewHeight - primaryRect.top) * 0.8), this.fillPaint);
    canvas.drawRoundRect(secondaryRect, (float) ((this.viewHeight - primaryRect.top) * 0.8), (float) ((this.viewHeight - primaryRect.top) * 0.8), this.overlayPaint);

    if (isFinalStep) {
      canvas.drawBitmap(finishIcon, null, finishRect, fillPaint);
    } else {
      canvas.drawBitmap(nextIcon, null, nextRect, fillPaint);
    }

    canvas.drawBitmap(backIcon, null, backRect, fillPaint);

    // Each draw schedules another one, so a change to isFinalStep shows up even though nothing
    // else invalidates the view.
    invalidate();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    viewHeight = MeasureSpec.getSize(heightMeasureSpec);

    halfWidth = viewWidth / 2;

    setMeasuredDimension(viewWidth, viewHeight);
    Logger.debug("Tutorial Control View",
        new StringBuilder("onMeasure: ").append(viewWidth).append(" ").append(viewHeight).append(" ").append(density).toString());
    callback.onSizeChanged(viewWidth, viewHeight);

    // The right shape starts at 0.95 of the half width and spans a full width past the right edge;
    // its bottom sits at 1.25 times the height, so only its top corners show. At a width of 1080
    // it runs from 513 to 1593.
    primaryRect.left = (float) (halfWidth * 0.95);
    primaryRect.right = primaryRect.left + viewWidth;

    primaryRect.top = (float) (viewHeight - (viewHeight * 0.095));
    primaryRect.bottom = (float) (viewHeight * 1.25);

    // The left shape starts half a width off screen and stops 0.075 half-widths short of the right
    // shape, which is 472.5 at a width of 1080. Its top sits 15% lower into the strip.
    secondaryRect.left = -halfWidth;
    secondaryRect.right = (float) (primaryRect.left - (halfWidth * 0.075));

    secondaryRect.top = (float) (primaryRect.top + (viewHeight - primaryRect.top) * 0.15);
    secondaryRect.bottom = primaryRect.bottom;

    primaryRect = RectUtils.offsetY(primaryRect, -bottomPadding);
    secondaryRect = RectUtils.offsetY(secondaryRect, -bottomPadding);

    // The icon box starts 20% into the strip from the shifted top to the view bottom and is 40% of
    // the strip tall. It is centred between the shape's left edge and the view's right edge, and
    // its width follows the icon's aspect ratio.
    nextRect.top = (int) (primaryRect.top + (viewHeight - primaryRect.top) * 0.2);
    nextRect.bottom = (int) (nextRect.top + (viewHeight - primaryRect.top) * 0.4);
    nextRect.left = (int) (primaryRect.left + (viewWidth - primaryRect.left) * 0.5 - nextRect.height() * 0.5
        * (nextIcon.getWidth() / (nextIcon.getHeight() * 1.0)));
    nextRect.right = (int) (primaryRect.left + (viewWidth - primaryRect.left) * 0.5 + nextRect.height() * 0.5
        * (nextIcon.getWidth() / (nextIcon.getHeight() * 1.0)));

    backRect.top = (int) (secondaryRect.top + (viewHeight - secondaryRect.top) * 0.2);
    backRect.bottom = (int) (backRect.top + (viewHeight - secondaryRect.top) * 0.4);
    // Centred on half of the left shape's right edge, which is the midpoint of its visible part.
    backRect.left = (int) (secondaryRect.right * 0.5 - backRect.height() * 0.5
        * (backIcon.getWidth() / (backIcon.getHeight() * 1.0)));
    backRect.right = (int) (secondaryRect.right * 0.5 + backRect.height() * 0.5
        * (backIcon.getWidth() / (backIcon.getHeight() * 1.0)));

    // Takes next's vertical span and left edge, with its width set by its own aspect ratio, so it
    // is left-aligned rather than centred.
    finishRect.top = nextRect.top;
    finishRect.bottom = nextRect.bottom;
    finishRect.left = nextRect.left;
    finishRect.right = (int) (finishRect.left + finishRect.height()
        * (finishIcon.getWidth() / (finishIcon.getHeight() * 1.0)));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only ACTION_DOWN is handled, and the bounds are strict. The right shape is tested first, and
    // anything else goes to the default handling.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (event.getX() > primaryRect.left && event.getX() < primaryRect.right
          && event.getY() > primaryRect.top && event.getY() < primaryRect.bottom) {
        if (isFinalStep) {
          callback.onFinishSelected();
        } else {
          callback.onNextSelected();
        }
        return true;
      } else if (event.getX() > secondaryRect.left && event.getX() < secondaryRect.right
          && event.getY() > secondaryRect.top && event.getY() < secondaryRect.bottom) {
        callback.onBackSelected();
        return true;
      }
    }
    return super.onTouchEvent(event);
  }

  public void setBottomPadding(int _bottomPadding) {
    // The rectangles are shifted at once only while no padding is stored; later calls just store
    // the value, and the next onMeasure applies it.
    if (bottomPadding == 0) {
      primaryRect = RectUtils.offsetY(primaryRect, -_bottomPadding);
      secondaryRect = RectUtils.offsetY(secondaryRect, -_bottomPadding);
    }
    bottomPadding = _bottomPadding;
  }

  public void setCallback(LayoutListener _callback) {
    callback = _callback;
  }
}
