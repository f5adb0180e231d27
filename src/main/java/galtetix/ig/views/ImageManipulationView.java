/*
 * Draws a bitmap fitted on black, then a full-view white cover whose opacity is set from outside,
 * an optional centred play icon, and timed effects: a soft white band that moves vertically and a
 * saturation dip to grey and back. onMeasure stores the size, calls updateRects to lay out the
 * image and play rectangles, and on first measure paints the band into coverBitmap from a
 * per-pixel gradient. onDraw layers these in order and keeps invalidating while any animating flag
 * is set, clearing the flags once progress passes 1. Callers start effects by setting the public
 * flags.
 */
package galtetix.ig.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.log.Logger;
import app.log.RectUtils;

import lib.common.shared.helpers.CommonUtils;

import galtetix.ig.R;

public class ImageManipulationView extends View
{
	/**
	 * Appending toString() gives each instance its own log tag, so messages from several views can
	 * be told apart.
	 */
	public String tag = "Image Manipulation View " + this.toString();
	public int width;
	public int height;
	public int halfHeight;
	public int halfWidth;
	/**
	 * Height divided by width, for the view and for the image; updateRects compares the two to
	 * choose which axis the image fills.
	 */
	public double viewAspect;
	public double imageAspect;
	public Bitmap image;
	public Bitmap coverBitmap;
	public Canvas coverCanvas;
	public Rect imageBounds = new Rect();
	public Rect playBounds = new Rect();
	public Rect coverBounds = new Rect();
	public Bitmap playBitmap;
	public boolean showPlay;
	/**
	 * Starts as the identity, so the image draws unchanged until setSaturation alters it.
	 */
	public ColorMatrix colorMatrix = new ColorMatrix();

	/**
	 * A startTime of 0 means the clock has not started; onDraw sets it on the first animated
	 * frame. duration is in milliseconds.
	 */
	public long startTime;
	public boolean animatingLeft = false;
	public boolean animatingRight = false;
	public boolean animatingSaturation = false;
	public double duration = 250;
	public double progress;
	public Paint imagePaint;
	public Paint coverPaint;
	public Paint playPaint;
	public Paint gradientPaint;
	public Paint overlayPaint;
	/**
	 * Only written to the debug log in onMeasure.
	 */
	public double density;

	public ImageManipulationView(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
		density = context.getResources().getDisplayMetrics().density;
		
		imagePaint = new Paint();
		imagePaint.setColor(Color.WHITE);
		imagePaint.setAntiAlias(true);
		imagePaint.setDither(true);
		imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		imagePaint.setAlpha(255);
		imagePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

		coverPaint = new Paint();
		coverPaint.setColor(Color.WHITE);
		// Multiplying white by white keeps it white, so the paint's alpha alone decides how
		// strongly the cover hides the image.
		coverPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
		coverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		
		playPaint = CommonUtils.paintWithAlpha(coverPaint, 0);
		playPaint.setAntiAlias(true);
		playPaint.setColor(Color.WHITE);
		
		gradientPaint = CommonUtils.applyXfermode(playPaint, new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		gradientPaint.setColor(Color.WHITE);
		gradientPaint.setAntiAlias(true);
		gradientPaint.setDither(true);
		gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		
		overlayPaint = CommonUtils.paintWithAlpha(gradientPaint,255);
		overlayPaint.setColor(Color.WHITE);
		overlayPaint.setAntiAlias(true);
		overlayPaint.setDither(true);
		overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		overlayPaint.setAlpha(255);

		// Drawables that are not bitmaps are drawn once into an ARGB_8888 bitmap at their
		// intrinsic size, so onDraw can always use drawBitmap.
		Drawable PLAY_HOLDER = context.getDrawable(R.drawable.round_play_gradient);

		if (PLAY_HOLDER instanceof BitmapDrawable)
		{
			playBitmap = ((BitmapDrawable)PLAY_HOLDER).getBitmap();
		}
		else
		{
			Bitmap playBitmap = Bitmap.createBitmap(PLAY_HOLDER.getIntrinsicWidth(), PLAY_HOLDER.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			// This local canvas only rasterizes the drawable; it shadows the coverCanvas field,
			// which stays null until onMeasure.
			Canvas coverCanvas = new Canvas(playBitmap);
			PLAY_HOLDER.setBounds(0, 0, PLAY_HOLDER.getIntrinsicWidth(), PLAY_HOLDER.getIntrinsicHeight());
			PLAY_HOLDER.draw(coverCanvas);
			this.playBitmap = playBitmap;
		}
	}

	// Fits the image into the view keeping its aspect ratio and centers the play icon
	public final void updateRects()
	{
		// Nothing to fit until an image is set; onDraw draws none until then.
		if (image == null) return;
		viewAspect = height / (width * 1.0);
		// Multiplying by 1.0 forces floating-point division.
		imageAspect = image.getHeight() / (image.getWidth() * 1.0);

		// A larger viewAspect means the view is relatively taller than the image, so the image
		// spans the full height; the smaller case spans the full width.
		if (viewAspect > imageAspect)
		{
			imageBounds.top = 0;
			imageBounds.bottom = height;
			// top and bottom are set first because the horizontal extent is computed from
			// imageBounds.height().
			imageBounds.left = (int)CommonUtils.subtractScaled((image.getWidth() / (image.getHeight() * 1.0)), (double)imageBounds.height(), 0.5, (double)halfWidth);
			imageBounds.right = (int)CommonUtils.addScaled((image.getWidth() / (image.getHeight() * 1.0)), (double)imageBounds.height(), 0.5, (double)halfWidth);
		}
		else if (viewAspect < imageAspect)
		{
			imageBounds.left = 0;
			imageBounds.right = width;
			imageBounds.top = (int)CommonUtils.subtractScaled((image.getHeight() / (image.getWidth() * 1.0)), (double)imageBounds.width(), 0.5, (double)halfHeight);
			imageBounds.bottom = (int)CommonUtils.addScaled((image.getHeight() / (image.getWidth() * 1.0)), (double)imageBounds.width(), 0.5, (double)halfHeight);
		}
		else if (viewAspect == imageAspect)
		{
			imageBounds.top = 0;
			imageBounds.bottom = height;
			imageBounds.left = 0;
			imageBounds.right = width;
		}

		// A square 60% of the view width: width 1000 and height 2000 give left 200, right 800, top
		// 700, bottom 1300.
		playBounds.left = (int)(halfWidth - width * 0.30);
		playBounds.right = (int)(halfWidth + width * 0.30);
		playBounds.top = (int)(halfHeight - (playBounds.width()) * 0.50);
		playBounds.bottom = (int)(halfHeight + playBounds.width() * 0.50);
	}

	public int[] getImageResolution()
	{
		// Returns the view's measured height then width, not the bitmap's pixel size.
		return new int[]{height, width};
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);

		if (image != null)
		{
			canvas.drawBitmap(image, null, imageBounds, imagePaint);
			// Fills the whole canvas, not only imageBounds, so letterbox bars are covered as well.
			canvas.drawPaint(coverPaint);

			if (animatingLeft || animatingRight || animatingSaturation)
			{
				if (startTime == 0)
				{
					startTime = System.currentTimeMillis();
				}

				long now = System.currentTimeMillis();
				// Raising to the power 1.0 keeps progress linear: with duration 250, 125 ms after
				// start gives 0.5. The last frame can exceed 1.
				progress = Math.pow((now - startTime) / duration, 1.0);

				if (animatingLeft)
				{
					canvas.drawBitmap(coverBitmap, null, RectUtils.offsetY(coverBounds, (int)CommonUtils.addScaled(height, 1.5, progress, -height * 0.25)), overlayPaint);
				}

				if (animatingRight)
				{
					// With height 1000 the offset passed in runs from 1250 at progress 0 to -250
					// at progress 1.
					canvas.drawBitmap(coverBitmap, null, RectUtils.offsetY(coverBounds, (int)(height * 1.25 - height * 1.5 * progress)), overlayPaint);
				}

				if (animatingSaturation)
				{
					// Maps progress onto a V: 0 gives saturation 1, 0.5 gives 0 (grey), 1 gives 1
					// again. The image is already drawn this frame, so each value shows on the
					// next frame.
					setSaturation((float)(Math.abs(progress - 0.5) * 2));
				}
			}

			if (showPlay)
			{
				// Drawn after the cover and band so the icon stays above them.
				canvas.drawBitmap(playBitmap, null, playBounds, playPaint);
			}

			if (animatingLeft || animatingRight || animatingSaturation)
			{
				if (progress > 1)
				{
					animatingLeft = false;
					animatingRight = false;
					animatingSaturation = false;
				}
				// Keeps frames coming while an effect runs; the frame that clears the flags still
				// requests one more, which draws the settled state.
				invalidate();
			}
		}
	}

	@SuppressLint("DrawAllocation") //The cover bitmap and its gradient are only created on the first measure
	@Override
	public void onMeasure(int horizontal, int vertical)
	{
		// Uses the size part of each spec whatever its mode, so the view claims all the space
		// offered.
		width = MeasureSpec.getSize(horizontal);
		height = MeasureSpec.getSize(vertical);

		halfHeight = height / 2;
		halfWidth = width / 2;

		setMeasuredDimension(width, height);

		Logger.debug(tag,"onMeasure: " + height + " " + width + " " + density);
		// Must follow the size and half assignments above, since updateRects reads them.
		updateRects();

		coverBounds.top = coverBounds.left = 0;
		coverBounds.bottom = height;
		coverBounds.right = width;

		// Built only on the first measure; later size changes keep this bitmap, which drawBitmap
		// scales into its target rect.
		if (coverBitmap == null)
		{
			// createBitmap requires width and height above zero.
			coverBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			coverCanvas = new Canvas(coverBitmap);

			double x1 = halfWidth;
			double x0 = halfWidth;
			double y1 = height;
			double y0 = 0;
			int[] colors = new int[]{0x00FFFFFF, 0xCCFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xCCFFFFFF, 0x00FFFFFF};
			// Opaque white in the middle 15% of the height, fading through 0xCC alpha at 30% and
			// 70% to transparent at top and bottom.
			float[] offsets = new float[]{0, 0.30f, 0.425f, 0.575f, 0.70f, 1};

			// The gradient line is vertical, so end equals height and pixels holds one colour per
			// row.
			int end = (int)(Math.sqrt(Math.pow(y1 - y0, 2) + Math.pow(x1 - x0, 2)));
			int[] pixels = new int[end];

			int[][] argbColorValues = new int[colors.length][];

			for (int iColor = 0; iColor < colors.length; iColor++)
			{
				int color = colors[iColor];
				argbColorValues[iColor] = new int[]{Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
			}

			// Linearly interpolate every gradient pixel between neighbouring color stops
			for (int iColor = 0; iColor < argbColorValues.length - 1; iColor++)
			{
				int start = (int)(offsets[iColor] * end);
				int stop = (int)(offsets[iColor + 1] * end);
				int[] color1 = argbColorValues[iColor];
				int[] color2 = argbColorValues[iColor + 1];

				for (int step = start; step < stop; step++)
				{
					// Dividing by stop-1-start lets each segment's last step reach color2 exactly:
					// with height 1000 the first segment spans steps 0 to 299 and alpha rises from
					// 0 to 204.
					float stepInterp = (float)((step - start) / ((stop - 1) - start * 1.0));

					pixels[step] = Color.argb((int)(color1[0] + (color2[0] - color1[0]) * stepInterp),
							(int)(color1[1] + (color2[1] - color1[1]) * stepInterp),
							(int)(color1[2] + (color2[2] - color1[2]) * stepInterp),
							(int)(color1[3] + (color2[3] - color1[3]) * stepInterp));
				}
			}

			// With null positions LinearGradient spaces the colours evenly, so each pixels entry
			// lands on its own row; CLAMP repeats the end colours beyond the line.
			gradientPaint.setShader(new LinearGradient((float)x0,(float)y0,(float)x1,(float)y1, pixels,null, Shader.TileMode.CLAMP));
			coverCanvas.drawRect(0,0,width,height,gradientPaint);
		}
	}

	public void setCoverTransparency(double alpha)
	{
		// Expects alpha from 0 to 1; 0.5 gives 127, 0 makes the cover invisible and 1 hides the
		// image under opaque white.
		coverPaint.setAlpha((int)(alpha * 255));
		invalidate();
	}

	public void setSaturation(float saturation)
	{
		// setSaturation resets the whole matrix, so it comes after setScale and the saturation is kept.
		colorMatrix.setScale(1f,saturation,saturation,1f);
		colorMatrix.setSaturation(saturation);
		// Unlike setCoverTransparency this does not invalidate; during animation onDraw's own
		// invalidate redraws.
		imagePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
	}
}
