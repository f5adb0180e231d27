/*
 * Shows a picker over a dimmed backdrop: a rounded panel with a logo, a prompt, a grid of up to
 * ten image thumbnails, a select-all pill and a confirm band, and reports which items the user
 * ticked. setItems stores the bitmaps with their media kinds, resets all selection and animation
 * state, and picks the grid shape. The next onMeasure lays out every rectangle from the view size,
 * applies the theme colours and swaps each bitmap for a rounded, cell-sized thumbnail. onDraw
 * fades the panel in, animates each cell's check mark and redraws itself without stopping, while
 * touches toggle cells, select or clear all, or start the fade-out. When the fade-out reaches
 * zero, the indexes of the ticked items go to the callback once.
 */
package app.carousel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.callback.IntArrayCallback;
import app.log.Logger;
import app.media2.MediaKind;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class CarouselView extends View {

    /**
     * Bitmap to media kind in insertion order. This is the caller's map itself, and onMeasure
     * empties it and refills it with thumbnails, so this order decides which index each cell
     * reports.
     */
    public LinkedHashMap<Bitmap, MediaKind> items = new LinkedHashMap<>();
    public int centerX, centerY, viewWidth, viewHeight, itemCount;
    public double density;
    /**
     * Set in setItems to the live key view of items, so after onMeasure swaps the map's entries
     * for thumbnails, iterating this set yields the thumbnails in the same order.
     */
    public Set<Bitmap> itemBitmaps = new HashSet<>();
    public Bitmap logoBitmap, checkBitmap, playBitmap, thumbBitmap;
    public Canvas thumbCanvas;
    public Paint bitmapPaint, thumbPaint, overlayPaint, forwardTextPaint, selectAllTextPaint,confirmTextPaint, borderPaint, buttonPaint, buttonBorderPaint, checkPaint, checkRingPaint, cellOutlinePaint, thumbBitmapPaint;
    public Rect promptBounds = new Rect(), selectAllBounds = new Rect(), checkRect = new Rect(), thumbSrcRect = new Rect(), playRect = new Rect();
    /**
     * Scratch map that onMeasure fills with thumbnail to media kind before copying it back into
     * items.
     */
    public LinkedHashMap<Bitmap, MediaKind> thumbnails = new LinkedHashMap<>();
    public Rect logoRect = new Rect();
    public Rect confirmButtonRect = new Rect();
    public RectF carouselRect = new RectF(), confirmRect = new RectF(), selectAllRect = new RectF();
    /**
     * One rectangle per grid position, sized for the largest grid of 3 rows by 4 columns; only the
     * first rows by columns entries are laid out and used.
     */
    public RectF[][] cellRects = new RectF[3][4];
    /**
     * gridRatio is the share of the panel width the grid spans, leaving 5% on each side; it also
     * scales the logo's top margin.
     */
    public double logoAspect, gridRatio = 0.9;
    /**
     * totalHeight first holds the grid's top edge and, after the second step of onMeasure, the
     * whole panel height; offsetY is the vertical shift that centres the panel in the view.
     */
    public int drawnCount, totalHeight, iconSize, textY, textX, offsetY, carouselWidth, cellHeight, cellWidth, cellGap, rows, columns, gridLeft, gridTop, touchX, touchY;
    /**
     * selecting turns true on a confirm tap and makes the panel animation fade out; confirmed
     * records that the callback has fired; thumbnailsBuilt lets onMeasure build thumbnails only
     * once per setItems.
     */
    public boolean darkMode, selecting = false, isTablet, confirmed = false, thumbnailsBuilt = false;
    public int colorDark = Color.parseColor("#1a1a1a"), colorMid = Color.parseColor("#4d4d4d"), colorLight = Color.parseColor("#cccccc"), colorGray = Color.parseColor("#666666");
    public final double clamp(double value, double min, double max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * Loads the logo, play and check drawables as bitmaps and creates every paint. Each paint the
     * panel draws with starts fully transparent, so nothing shows before onDraw computes the fade.
     * The two thumbnail paints stay opaque because they only draw into offscreen bitmaps.
     */
    public CarouselView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        logoBitmap = toBitmap(context.getDrawable(galtetix.ig.R.drawable.up_text_logo));
        playBitmap = toBitmap(context.getDrawable(galtetix.ig.R.drawable.play_arrow));
        checkBitmap = toBitmap(context.getDrawable(galtetix.ig.R.drawable.baseline_done_white_48));
        // True only when the screen size bucket is none of small, normal or large, that is,
        // extra-large or undefined; it makes onMeasure size the panel from the view height rather
        // than its width.
        isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL;
        thumbPaint = new Paint(); thumbPaint.setColor(Color.WHITE); thumbPaint.setAntiAlias(true);
        thumbPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); bitmapPaint = new Paint(); bitmapPaint.setColor(Color.WHITE); bitmapPaint.setAntiAlias(true); bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        bitmapPaint.setAlpha(0); borderPaint = new Paint(); borderPaint.setColor(Color.parseColor("#0779e4")); borderPaint.setAntiAlias(true); borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        borderPaint.setAlpha(0); checkPaint = new Paint(); checkPaint.setColor(Color.WHITE); checkPaint.setAntiAlias(true); checkPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        checkPaint.setAlpha(0); checkRingPaint = new Paint(); checkRingPaint.setColor(Color.WHITE); checkRingPaint.setAntiAlias(true); checkRingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        checkRingPaint.setAlpha(0); thumbBitmapPaint = new Paint(); thumbBitmapPaint.setColor(Color.WHITE); thumbBitmapPaint.setAntiAlias(true);
        // With MULTIPLY the result alpha is source alpha times destination alpha, so an image
        // drawn over a white rounded shape keeps its own colours inside the shape and stays
        // transparent in the corners.
        thumbBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)); overlayPaint = new Paint(); overlayPaint.setColor(Color.WHITE); overlayPaint.setAntiAlias(true); overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        overlayPaint.setAlpha(0); forwardTextPaint = new Paint(); forwardTextPaint.setColor(Color.WHITE); forwardTextPaint.setTypeface(ResourcesCompat.getFont(context, galtetix.ig.R.font.sourcesans)); forwardTextPaint.setAntiAlias(true); forwardTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); forwardTextPaint.setTextSize((float)(density * 18.0));
        forwardTextPaint.setAlpha(0); selectAllTextPaint = new Paint(); selectAllTextPaint.setColor(Color.WHITE); selectAllTextPaint.setTypeface(ResourcesCompat.getFont(context, galtetix.ig.R.font.sourcesans)); selectAllTextPaint.setAntiAlias(true); selectAllTextPaint.setTextAlign(Paint.Align.CENTER); selectAllTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); selectAllTextPaint.setTextSize((float)(density * 18.0));
        selectAllTextPaint.setAlpha(0); confirmTextPaint = new Paint(); confirmTextPaint.setColor(Color.WHITE); confirmTextPaint.setTypeface(ResourcesCompat.getFont(context, galtetix.ig.R.font.sourcesans)); confirmTextPaint.setAntiAlias(true); confirmTextPaint.setTextAlign(Paint.Align.CENTER); confirmTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); confirmTextPaint.setTextSize((float)(density * 18.0));
        confirmTextPaint.setAlpha(0); cellOutlinePaint = new Paint(); cellOutlinePaint.setColor(Color.WHITE); cellOutlinePaint.setAntiAlias(true); cellOutlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        cellOutlinePaint.setAlpha(0); buttonPaint = new Paint(); buttonPaint.setColor(Color.parseColor("#ff1a1a1a")); buttonPaint.setAntiAlias(true); buttonPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        buttonPaint.setAlpha(0); buttonBorderPaint = new Paint(); buttonBorderPaint.setColor(Color.parseColor("#ff1a1a1a")); buttonBorderPaint.setAntiAlias(true); buttonBorderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); buttonBorderPaint.setAlpha(0);
        // Allocates all twelve cell rectangles up front, so onMeasure can change them in place.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 4; c++) cellRects[r][c] = new RectF();
    }

    /**
     * Returns a BitmapDrawable's own bitmap as is; any other drawable is drawn once into a new
     * ARGB bitmap at its intrinsic size. A drawable that reports no intrinsic size (-1) cannot be
     * converted here, because createBitmap rejects non-positive dimensions.
     */
    public Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * onDraw rewrites selectAllLabel and confirmLabel on every frame from the current selection.
     */
    public String forwardPrompt = "Select items to forward:";
    public String selectAllLabel = "SELECT ALL";
    public String confirmLabel = "CANCEL";

    /**
     * Checks only the first itemCount flags; with itemCount of zero the loop never runs and the
     * result is true.
     */
    public final boolean allSelected() {
        boolean allSelected = true;
        for (int i = 0; i < itemCount; i++)
            allSelected = allSelected && itemSelected[i];
        return allSelected;
    }

    /**
     * Must run before the first measure pass, because onMeasure indexes cellRects with rows - 1
     * and columns - 1. The theme, grid and thumbnails set up here only take effect at the next
     * onMeasure. A count outside 1 to 10 matches no case, so rows and columns keep their earlier
     * values.
     */
    public void setItems(LinkedHashMap<Bitmap, MediaKind> items, boolean darkTheme, IntArrayCallback cb) {
        Logger.error("Carousel Picker", "Setting Bitmps... Count: " + items.size());

        this.items = items;
        itemCount = items.size();
        darkMode = darkTheme;
        selecting = false;
        confirmed = false;
        listener = cb;
        itemBitmaps = this.items.keySet();
        // Zero start times tell onDraw to stamp the current time on its next frame, so the panel
        // fade-in and every cell animation restart from the beginning.
        animStartTime = 0;
        animProgress = 0.0;

        // All ten slots are cleared, not just itemCount of them, so no selection from a larger
        // earlier set lingers.
        for (int i = 0; i < 10; i++) {
            itemStartTimes[i] = 0;
            itemProgress[i] = 0.0;
            itemSelected[i] = false;
        }

        thumbnailsBuilt = false;

        // The grid always has at least itemCount cells, and trailing cells stay empty: 5 items use
        // 2 rows of 3 with the last cell unused, and 7 or 8 items use 3 by 3.
        switch (itemCount) {
            case 1:
                rows = 1;
                columns = 1;
                break;
            case 2:
                rows = 1;
                columns = 2;
                break;
            case 3:
                rows = 1;
                columns = 3;
                break;
            case 4:
                rows = 2;
                columns = 2;
                break;
            case 5:
            case 6:
                rows = 2;
                columns = 3;
                break;
            case 7:
            case 8:
            case 9:
                rows = 3;
                columns = 3;
                break;
            case 10:
                rows = 3;
                columns = 4;
                break;
        }
    }

    public long animStartTime = 0;
    public double animProgress = 0.0;
    /**
     * Durations are in milliseconds: 750 for the panel fade and 250 for each cell's check
     * animation.
     */
    public double animDuration = 750;
    public double itemAnimDuration = 250;
    /**
     * Per-item animation state in grid order. The length of 10 caps the number of items, and a
     * start time of 0 means the next frame restarts that item's animation.
     */
    public long[] itemStartTimes = new long[10];
    public double[] itemProgress = new double[10];
    public boolean[] itemSelected = new boolean[10];
    public IntArrayCallback listener;
    /**
     * Set in onMeasure from the panel and cell sizes.
     */
    public float cornerRadius, cellCornerRadius, buttonRadius;
    /**
     * Each frame recomputes every alpha from the elapsed time, draws the backdrop, then the panel
     * shifted to the vertical centre, then the cells in iteration order.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (animStartTime == 0)
            animStartTime = System.currentTimeMillis();

        // Quintic ease-out from 0 to 1 over animDuration: at 375 ms the clamped term is 0.5 and
        // progress is 1 - 0.5^5 = 0.96875, and from 750 ms on it is exactly 1. While selecting,
        // the value is inverted, so the panel fades out and ends at exactly 0, which the result
        // check at the end relies on.
        animProgress = 1.0 - Math.pow(clamp(1.0 - ((System.currentTimeMillis() - animStartTime) / animDuration), 0, 1), 5);
        if (selecting)
            animProgress = 1.0 - animProgress;
        for (int i = 0; i < itemCount; i++) {
            if (itemStartTimes[i] == 0)
                itemStartTimes[i] = System.currentTimeMillis();
            // A selected item eases its check in on a cubic curve over itemAnimDuration. An
            // unselected one computes 1 - (1 - x^3), which is just x^3, so it falls from 1 at its
            // start time to 0.125 at 125 ms and to 0 at 250 ms.
            if (itemSelected[i])
                itemProgress[i] = 1.0 - Math.pow(clamp(1.0 - ((System.currentTimeMillis() - itemStartTimes[i]) / itemAnimDuration), 0, 1), 3);
            else
                itemProgress[i] = 1.0 - (1.0 - Math.pow(clamp(1.0 - ((System.currentTimeMillis() - itemStartTimes[i]) / itemAnimDuration), 0, 1), 3));
        }
        bitmapPaint.setAlpha((int) (animProgress * 255.0));
        forwardTextPaint.setAlpha((int) (animProgress * 255.0));
        selectAllTextPaint.setAlpha((int) (animProgress * 255.0));
        confirmTextPaint.setAlpha((int) (animProgress * 255.0));
        buttonPaint.setAlpha((int) (animProgress * 255.0));
        cellOutlinePaint.setAlpha((int) (animProgress * 255.0));
        buttonBorderPaint.setAlpha((int) (animProgress * 255.0));
        // The backdrop peaks at 190 of 255, so the view behind stays faintly visible.
        overlayPaint.setAlpha((int) (animProgress * 190.0));
        checkPaint.setAlpha((int) (animProgress * 255.0));
        borderPaint.setAlpha((int) (animProgress * 255.0));
        checkRingPaint.setAlpha((int) (animProgress * 255.0));
        // The backdrop fills the whole view before the translate, so only the panel moves.
        canvas.drawPaint(overlayPaint);
        canvas.save();
        // Centres the panel's height on centerY; onTouchEvent subtracts offsetY, computed the same
        // way, to map touches back into these coordinates.
        canvas.translate(0f, centerY - (totalHeight / 2f));
        canvas.drawRoundRect(carouselRect, cornerRadius, cornerRadius, buttonPaint);
        // The logo uses checkPaint, whose colour filter from onMeasure tints it for the theme.
        canvas.drawBitmap(logoBitmap, null, logoRect, checkPaint);
        // The confirm area is drawn as a rounded rectangle in the outline colour, then its upper
        // part is painted over in the panel colour. This leaves a band 4.75 label heights tall
        // with rounded bottom corners and a square top, and the pill and cells drawn later sit on
        // top.
        canvas.drawRoundRect(confirmRect, cornerRadius, cornerRadius, cellOutlinePaint);
        canvas.drawRect(confirmButtonRect, buttonPaint);
        canvas.drawRoundRect(selectAllRect, buttonRadius, buttonRadius, buttonBorderPaint);
        canvas.drawText(forwardPrompt, textX, textY, forwardTextPaint);
        boolean isSelected = false;
        for (int i = 0; i < itemCount; i++)
            isSelected = isSelected || itemSelected[i];
        if (isSelected)
            confirmLabel = "DONE";
        else
            confirmLabel = "CANCEL";
        if (allSelected())
            selectAllLabel = "UNSELECT ALL";
        else
            selectAllLabel = "SELECT ALL";
        // Subtracting half of ascent plus descent puts the text's vertical middle on the pill's
        // centre.
        canvas.drawText(selectAllLabel, carouselRect.centerX(), selectAllRect.centerY() - ((selectAllTextPaint.descent() + selectAllTextPaint.ascent()) / 2), selectAllTextPaint);
        // confirmButtonRect ends 4.75 label heights above confirmRect.bottom, so 2.375 heights up
        // is the middle of the visible confirm band.
        canvas.drawText(confirmLabel, carouselRect.centerX(), (float) (confirmRect.bottom - selectAllBounds.height() * 2.375) - ((confirmTextPaint.descent() + confirmTextPaint.ascent()) / 2), confirmTextPaint);
        drawnCount = 0;
        // Cells are filled row by row from the set, so cell (r, c) shows item r * columns + c, the
        // same index that onTouchEvent computes.
        Iterator<Bitmap> iterator = itemBitmaps.iterator();
        outer:
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                canvas.drawBitmap(iterator.next(), null, cellRects[r][c], bitmapPaint);
                // These two paints are overridden here after the global alpha pass. During
                // fade-out they are also scaled by animProgress; otherwise they follow only the
                // item animation, with the border peaking at 150 of 255.
                if (selecting) {
                    checkRingPaint.setAlpha((int) (itemProgress[drawnCount] * 255.0 * animProgress));
                    borderPaint.setAlpha((int) (itemProgress[drawnCount] * 150.0 * animProgress));
                } else {
                    checkRingPaint.setAlpha((int) (itemProgress[drawnCount] * 255.0));
                    borderPaint.setAlpha((int) (itemProgress[drawnCount] * 150.0));
                }
                canvas.drawRoundRect(cellRects[r][c], cellCornerRadius, cellCornerRadius, borderPaint);
                // The check icon takes the middle half of the cell on each axis: a cell from 175
                // to 396 has centre 285.5, so the icon spans (int) 230.25 = 230 to (int) 340.75 =
                // 340.
                checkRect.left = (int) (cellRects[r][c].centerX() - (cellRects[r][c].width() / 4f));
                checkRect.right = (int) (cellRects[r][c].centerX() + (cellRects[r][c].width() / 4f));
                checkRect.top = (int) (cellRects[r][c].centerY() - (cellRects[r][c].height() / 4f));
                checkRect.bottom = (int) (cellRects[r][c].centerY() + (cellRects[r][c].height() / 4f));
                canvas.drawBitmap(checkBitmap, null, checkRect, checkRingPaint);
                drawnCount++;
                // Stops once every item is drawn, so empty trailing cells never call next on a
                // used-up iterator, which would throw NoSuchElementException.
                if (drawnCount == itemCount)
                    break outer;
            }
        }
        canvas.restore();
        // Asks for another frame on every pass, so the animations advance without a timer.
        invalidate();
        // Once the closing fade-out has finished, report the selected indexes a single time
        if (selecting && (animProgress == 0) && !confirmed) {
            // Counts first so the array has exactly the right size, then fills it with indexes in
            // ascending order. When nothing is ticked, as with CANCEL, the callback gets an empty
            // array.
            int totalSelected = 0;
            for (int i = 0; i < itemCount; i++)
                if (itemSelected[i])
                    totalSelected++;
            int[] selectionIndexes = new int[totalSelected];
            int selectionCounter = 0;
            for (int i = 0; i < itemCount; i++)
                if (itemSelected[i]) {
                    selectionIndexes[selectionCounter] = i;
                    selectionCounter++;
                }
            listener.onResult(selectionIndexes);
            confirmed = true;
        }
    }

    /**
     * Takes the spec sizes as given and derives every rectangle in panel coordinates, where y = 0
     * is the panel top. It also applies theme colours and builds thumbnails once per setItems.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        centerY = viewHeight / 2;
        centerX = viewWidth / 2;
        setMeasuredDimension(viewWidth, viewHeight);
        Logger.debug("Carousel Picker", "onMeasure: " + viewHeight + " " + viewWidth + " " + density);

        // These text heights are the vertical units for everything below the grid. The select-all
        // height is measured from a fixed string, so it does not depend on the current label.
        forwardTextPaint.getTextBounds(forwardPrompt, 0, forwardPrompt.length(), promptBounds);
        selectAllTextPaint.getTextBounds("SELECT ALL", 0, "SELECT ALL".length(), selectAllBounds);
        if (isTablet)
            carouselWidth = (int) (viewHeight * 0.3);
        else
            carouselWidth = (int) (viewWidth * 0.75);
        // cellHeight is the logo's drawn height, iconSize times its height-to-width ratio, and it
        // sets the header spacing; grid cells get their size from cellWidth.
        logoAspect = (logoBitmap.getHeight()) / ((double) logoBitmap.getWidth());
        iconSize = (int) (carouselWidth * 0.33);
        cellHeight = (int) (iconSize * logoAspect);
        // Example on a 1080-pixel-wide phone with 3 columns: carouselWidth is 810, cellWidth is
        // 0.9 / 3 * 810 = 243, and cellGap is (int) 33.048 = 33.
        cellWidth = (int) (gridRatio / columns * carouselWidth);
        cellGap = (int) (cellWidth * 0.136);

        carouselRect.left = centerX - (carouselWidth / 2f);
        carouselRect.right = centerX + (carouselWidth / 2f);
        carouselRect.top = 0;
        logoRect.left = (int) (carouselRect.centerX() - (iconSize * 0.5));
        logoRect.right = (int) (carouselRect.centerX() + (iconSize * 0.5));
        logoRect.top = (int) (cellHeight * gridRatio);
        logoRect.bottom = logoRect.top + cellHeight;
        // Header height down to the grid: 0.9 + 1 + 1.5 cellHeight plus 2.5 prompt heights, that
        // is 3.4 cellHeight + 2.5 prompt heights. The prompt baseline textY sits at 3.4 cellHeight
        // plus half a prompt height.
        totalHeight = (int) (promptBounds.height() * 1.5 + (cellHeight * 1.5 + (cellHeight * 0.9 + cellHeight) + promptBounds.height()));
        // In the example carouselRect runs from 135 to 945, so gridLeft is (int)(135 + 40.5) =
        // 175.
        gridLeft = (int) (carouselRect.left + (carouselRect.width() * ((1.0 - gridRatio) / 2.0)));
        gridTop = totalHeight;
        // Grid cells: the first and last columns sit on the grid edges, inner columns are inset by a third of the gap
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // In the example, column 0 spans 175 to 396 and the middle column 429 to 650. The
                // last column ends at 175 + 729 = 904 and starts 221 earlier at 683, so all three
                // are 221 wide with 33-pixel gaps.
                if (c == 0) {
                    cellRects[r][c].left = gridLeft;
                    cellRects[r][c].right = (int) (cellWidth - cellGap * (2.0 / 3.0) + gridLeft);
                } else {
                    if (c == (columns - 1)) {
                        cellRects[r][c].right = (int) (gridLeft + (carouselRect.width() * gridRatio));
                        cellRects[r][c].left = cellRects[r][c].right - cellRects[r][0].width();
                    } else {
                        cellRects[r][c].left = (int) (gridLeft + (c * cellWidth) + cellGap * (1.0 / 3.0));
                        cellRects[r][c].right = (int) (gridLeft + ((c + 1) * cellWidth) - cellGap * (1.0 / 3.0));
                    }
                }
                // Cells come out square: row 0 reuses the column-0 width formula for its height,
                // and each later row starts one cellGap below the row above and copies row 0's
                // height.
                if (r == 0) {
                    cellRects[r][c].top = gridTop;
                    cellRects[r][c].bottom = (int) (cellWidth - cellGap * (2.0 / 3.0) + gridTop);
                } else {
                    cellRects[r][c].top = (int) (cellRects[r - 1][c].bottom + cellGap);
                    cellRects[r][c].bottom = cellRects[r][c].top + cellRects[0][c].height();
                }
            }
        }
        // Full panel height is the grid top plus the grid span plus 14.35 select-all text heights.
        // The rectangles below spend these from the bottom up: 1 for the bottom margin, 4.75 for
        // the confirm band, a 2.1 gap, 3.5 for the pill, and 3 between the grid and the pill.
        totalHeight = (int) (selectAllBounds.height() * 4.75 + (selectAllBounds.height() * 2.1 + (selectAllBounds.height() * 3.5 + (cellRects[rows - 1][0].bottom - cellRects[0][0].top + totalHeight + selectAllBounds.height() * 3))) + selectAllBounds.height());
        carouselRect.bottom = totalHeight;
        cornerRadius = (float)(carouselWidth * 0.125);
        // Since cellWidth shrinks as columns grows, the radius stays near 0.0405 of carouselWidth
        // for any column count; for example 3 * 0.045 * 243 is about 32.8.
        cellCornerRadius = (float)(columns * 0.045 * cellWidth);
        confirmRect.left = gridLeft;
        confirmRect.right = cellRects[rows - 1][columns - 1].right;
        // Spans the grid's width from the panel's vertical centre down; after onDraw paints
        // confirmButtonRect over its top, only the bottom band shows, and that band is also the
        // confirm touch area.
        confirmRect.top = carouselRect.centerY();
        confirmRect.bottom = (float) (carouselRect.bottom - (selectAllBounds.height() * 1.0));
        confirmButtonRect.left = (int) (confirmRect.left);
        confirmButtonRect.right = (int) (confirmRect.right);
        confirmButtonRect.top = (int)confirmRect.top;
        confirmButtonRect.bottom = (int) (confirmRect.bottom - (selectAllBounds.height() * 4.75));
        selectAllRect.left = (float)(carouselRect.centerX() - (carouselRect.width() * 0.275));
        selectAllRect.right = (float)(carouselRect.centerX() + (carouselRect.width() * 0.275));
        selectAllRect.bottom = (float)(confirmButtonRect.bottom - (selectAllBounds.height() * 2.1));
        selectAllRect.top = (float)(selectAllRect.bottom - (selectAllBounds.height() * 3.5));
        // Half the height gives the pill fully rounded ends.
        buttonRadius = selectAllRect.height() / 2f;
        textY = (int) ((cellHeight * 3.4) + (promptBounds.height() / 2));
        textX = (int) confirmRect.left;
        // The same shift as onDraw's translate, rounded to an int, for use in onTouchEvent.
        offsetY = centerY - totalHeight / 2;
        // darkMode gives a white panel with black text and logo over a black backdrop; otherwise
        // the panel is dark with white text over a mid-grey backdrop. Only colours are set here,
        // because onDraw overwrites every alpha on each frame.
        if (darkMode) {
            forwardTextPaint.setColor(Color.BLACK);
            // A MULTIPLY filter with opaque black makes the logo's colour channels black and keeps
            // its alpha; with white it leaves the colours as drawn.
            checkPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));
            checkPaint.setColor(Color.BLACK);
            buttonPaint.setColor(Color.WHITE);
            cellOutlinePaint.setColor(Color.BLACK);
            selectAllTextPaint.setColor(Color.BLACK);
            confirmTextPaint.setColor(Color.WHITE);
            buttonBorderPaint.setColor(colorLight);
            overlayPaint.setColor(Color.BLACK);
        } else {
            forwardTextPaint.setColor(Color.WHITE);
            checkPaint.setColor(Color.WHITE);
            checkPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
            buttonPaint.setColor(colorDark);
            cellOutlinePaint.setColor(Color.WHITE);
            selectAllTextPaint.setColor(Color.WHITE);
            confirmTextPaint.setColor(Color.BLACK);
            buttonBorderPaint.setColor(colorGray);
            overlayPaint.setColor(colorMid);
        }
        // Replace every item bitmap with a cell-sized thumbnail, adding a play badge to videos
        if (!thumbnailsBuilt) {
            thumbnails.clear();
            for (Bitmap itemBitmap : itemBitmaps) {
                MediaKind type = items.get(itemBitmap);
                // Every thumbnail is the size of cell (0, 0), which all cells share by the layout
                // above.
                RectF rect = new RectF(cellRects[0][0]);
                float radius = cellCornerRadius;
                boolean playOverlay = type == MediaKind.VIDEO;
                thumbBitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
                thumbCanvas = new Canvas(thumbBitmap);
                thumbSrcRect.left = 0;
                thumbSrcRect.right = (int) rect.width();
                thumbSrcRect.top = 0;
                thumbSrcRect.bottom = (int) rect.height();
                rect.left = thumbSrcRect.left;
                rect.right = thumbSrcRect.right;
                rect.top = thumbSrcRect.top;
                rect.bottom = thumbSrcRect.bottom;
                // The white mask must go down before the image, because MULTIPLY keeps only pixels
                // where the destination already has alpha. The source is stretched to the full
                // thumbnail, so its aspect ratio is not kept.
                thumbCanvas.drawRoundRect(rect, radius, radius, thumbPaint);
                thumbCanvas.drawBitmap(itemBitmap, null, thumbSrcRect, thumbBitmapPaint);
                if (playOverlay) {
                    playRect.right = thumbSrcRect.right;
                    // The badge side is radius times 8 / columns, and that is integer division: 8,
                    // 4, 2 and 2 for 1 to 4 columns. With 3 columns the badge is about 2 * 32.8,
                    // roughly 65 pixels, in the bottom-right corner.
                    playRect.left = (int) (thumbSrcRect.right - (radius * (8 / columns)));
                    playRect.bottom = thumbSrcRect.bottom;
                    playRect.top = (int) (thumbSrcRect.bottom - (radius * (8 / columns)));
                    thumbCanvas.drawBitmap(playBitmap, null, playRect, thumbPaint);
                }
                thumbnails.put(thumbBitmap, type);
            }
            // Refilling the caller's map from thumbnails in insertion order keeps each item's
            // index. Because itemBitmaps is this map's live key view, onDraw then draws the
            // thumbnails instead of the originals.
            items.clear();
            for (Bitmap thumb : thumbnails.keySet())
                items.put(thumb, thumbnails.get(thumb));
            thumbnailsBuilt = true;
        }
    }
    /**
     * Acts only on ACTION_DOWN. It tests the confirm band, then the select-all pill, then the grid
     * cells, with strict bounds, so a touch exactly on an edge misses.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = (int)event.getX();
        touchY = (int)(event.getY() - offsetY);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchX > confirmRect.left && touchX < confirmRect.right && touchY < confirmRect.bottom && touchY > confirmButtonRect.bottom) {
                // Resetting animStartTime restarts the panel curve, which onDraw now inverts, so
                // the full 750 ms fade-out runs before the results are sent.
                animStartTime = 0;
                selecting = true;
            } else {
                if (touchX > selectAllRect.left && touchX < selectAllRect.right && touchY < selectAllRect.bottom && touchY > selectAllRect.top) {
                    // Clearing resets every start time so all checks animate out; selecting resets
                    // only the unticked items, so checks already shown do not replay.
                    if (allSelected())
                        for (int i = 0; i < itemCount; i++) {
                            itemSelected[i] = false;
                            itemStartTimes[i] = 0;
                        }
                    else
                        for (int i = 0; i < itemCount; i++)
                            if (!itemSelected[i]) {
                                itemSelected[i] = true;
                                itemStartTimes[i] = 0;
                            }
                } else {
                    // k follows the row-by-row order onDraw draws in, so it is the item index of
                    // cell (r, c); stopping at itemCount ignores taps on empty trailing cells.
                    int k = 0;
                    outer:
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < columns; c++) {
                            boolean isInsideCell = (touchX > cellRects[r][c].left) && (touchX < cellRects[r][c].right) && (touchY > cellRects[r][c].top) && (touchY < cellRects[r][c].bottom);
                            if (isInsideCell) {
                                itemSelected[k] = !itemSelected[k];
                                // A zero start time makes onDraw restart this cell's animation in
                                // its new direction.
                                itemStartTimes[k] = 0;
                            }
                            k++;
                            if (k == itemCount)
                                break outer;
                        }
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
