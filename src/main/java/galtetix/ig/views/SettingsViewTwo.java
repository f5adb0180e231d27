/*
 * Draws a settings button with a spinning icon that, once tapped, grows into a centred rounded
 * panel of SettingObject rows (title, a description that depends on state, and either an animated
 * switch or an arrow) above a DONE button. onMeasure stores the view size and calls layoutBounds,
 * which runs prepareItem on every entry of items to build its paints, text layout and height, then
 * sizes the panel and stacks the rows. onDraw works only while expanded is true and then calls
 * invalidate on every frame; each fade is a cubic curve over the time since a start stamp that
 * stays 0 until the next frame sets it. onTouchEvent switches showingItems and closing and zeroes
 * those stamps to restart an animation; toggling a row calls setValue and lays everything out
 * again. Rows must be in items before layoutBounds runs, since prepareItem is what gives them
 * their paints, layout and height.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.log.Logger;
import app.log.RectUtils;
import app.media.SettingObject;

import androidx.core.content.res.ResourcesCompat;
import lib.common.shared.helpers.CommonUtils;

import galtetix.ig.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsViewTwo extends View {

    /**
     * Builds every paint once; titlePaint's size is fixed here from titleTextSize times density,
     * so later changes to titleTextSize do not reach it, while itemTextSize is read again on each
     * prepareItem.
     */
    public SettingsViewTwo(Context c, AttributeSet attrs) {
        super(c, attrs);

        Color.parseColor("#beff8a");
        Color.parseColor("#666666");

        // Scale from dp to pixels for all text sizes, e.g. a titleTextSize of 15 at density 2.0
        // gives 30 px.
        this.density = c.getResources().getDisplayMetrics().density;
        this.typeface = ResourcesCompat.getFont(c, R.font.cascadia);

        this.arrowIcon = toBitmap(c.getDrawable(R.drawable.baseline_arrow_right_alt_white_48dp));
        this.settingsIcon = toBitmap(c.getDrawable(R.drawable.baseline_settings_white_48));
        this.titlePaint = new TextPaint();
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setColor(Color.WHITE);
        this.titlePaint.setTypeface(ResourcesCompat.getFont(c, R.font.cascadia));
        this.titlePaint.setTextAlign(Paint.Align.LEFT);
        this.titlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.titlePaint.setAlpha(0);
        this.titlePaint.setTextSize((float)(titleTextSize * density));

        this.panelPaint = new Paint();
        this.panelPaint.setAntiAlias(true);
        this.panelPaint.setColor(Color.WHITE);
        this.panelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Each of these paints comes from CommonUtils.paintWithAlpha on the one before and is then
        // set up again; setColor also replaces alpha, so iconPaint ends up opaque here despite the
        // 150, and onDraw sets its real alpha on every frame.
        this.iconPaint = CommonUtils.paintWithAlpha(this.panelPaint, 150);

        this.iconPaint.setAntiAlias(true);
        this.iconPaint.setColor(Color.WHITE);
        this.iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        this.backgroundPaint = CommonUtils.paintWithAlpha(this.iconPaint, 0);

        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setColor(Color.TRANSPARENT);
        this.backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        this.doneButtonPaint = CommonUtils.paintWithAlpha(this.backgroundPaint, 0);

        this.doneButtonPaint.setAntiAlias(true);
        this.doneButtonPaint.setColor(Color.WHITE);
        this.doneButtonPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        this.doneTextPaint = CommonUtils.paintWithAlpha(this.doneButtonPaint, 0);

        this.doneTextPaint.setAntiAlias(true);
        this.doneTextPaint.setColor(Color.BLACK);
        this.doneTextPaint.setTypeface(ResourcesCompat.getFont(c, R.font.cascadia));
        this.doneTextPaint.setTextAlign(Paint.Align.CENTER);
        this.doneTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.doneTextPaint.setAlpha(0);
        this.doneTextPaint.setTextSize((float)(density * (double)17));

        this.arrowPaint = new Paint();
        this.arrowPaint.setColor(Color.WHITE);
        this.arrowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.arrowPaint.setAlpha(0);
    }

    /**
     * Must run after onMeasure has set viewWidth, viewHeight, halfWidth and halfHeight; the steps
     * depend on each other in order: button, then panel width, then done width, then row heights,
     * panel height, done height and finally the switch size.
     */
    public final void layoutBounds() {
        // Puts the button bottom halfway between the centre and the bottom edge; with viewHeight
        // 2000 the bottom is 1500 and the top 1500 - 1000 / 4 * 1.25 = 1187.5.
        this.buttonRect.bottom = (float) this.halfHeight + ((float) (this.viewHeight - this.halfHeight) / (float) 2);
        this.buttonRect.top = (float) (this.buttonRect.bottom - (float) this.halfHeight / 4.0F * 1.25);
        // DON'T CHANGE THESE UNLESS YOU KNOW WHAT YOU'RE DOING
        this.buttonRect.right = (float) ((double) this.viewWidth - (double) this.buttonRect.height() * 0.25);

        this.buttonRect.left = (float) CommonUtils.subtractScaled(this.halfHeight / 4.0F, 1.3, 0.63, this.buttonRect.right);

        // A square icon centred in the button, with a side of 46% of the button width; the
        // vertical extent also uses the width, so the icon stays square.
        this.iconBounds.left = (int)(this.buttonRect.width() / 2.0f + this.buttonRect.left - this.buttonRect.width() / 2.0f * 0.46);
        this.iconBounds.right = (int)(this.buttonRect.width() / 2.0f + this.buttonRect.left + this.buttonRect.width() / 2.0f * 0.46);
        this.iconBounds.top = (int)(this.buttonRect.height() / 2.0f + this.buttonRect.top - this.buttonRect.width() / 2.0f * 0.46);
        this.iconBounds.bottom = (int)(this.buttonRect.height() / 2.0f + this.buttonRect.top + this.buttonRect.width() / 2.0f * 0.46);
        // DON'T CHANGE THESE UNLESS YOU KNOW WHAT YOU'RE DOING
        this.panelRect.left = (float) CommonUtils.subtractScaled(this.buttonRect.width(), 3.75, 0.5, this.halfWidth);
        this.panelRect.right = (float) CommonUtils.addScaled(this.buttonRect.width(), 3.75, 0.5, this.halfWidth);
        // A panel wider than 90% of the view is reset to 80% of it, centred: with viewWidth 1000
        // it spans 100 to 900.
        if(this.panelRect.width() > this.viewWidth * 0.9) {
            this.panelRect.left = (float)((double) this.halfWidth - (this.viewWidth * 0.5 * 0.8));
            this.panelRect.right = (float)((double) this.halfWidth + (this.viewWidth * 0.5 * 0.8));
        }
        // DON'T CHANGE THESE UNLESS YOU KNOW WHAT YOU'RE DOING
        this.doneRect.left = (float) CommonUtils.subtractScaled(this.panelRect.width(), 0.3, 0.5, this.halfWidth);
        this.doneRect.right = (float) CommonUtils.addScaled(this.panelRect.width(), 0.3, 0.5, this.halfWidth);

        // The height of a fixed capital sample gives a line height that does not depend on any one
        // row's title.
        titlePaint.getTextBounds("ABCDEFGHIJ", 0, 10, textBounds);

        // space is the gap between rows, viewExpand the padding above the first row and defSpace
        // the padding below the DONE button.
        int space = (int)(textBounds.height() * 1.75);
        int viewExpand = (int)(panelRect.width() * 0.135);
        int defSpace = (int)(doneRect.width() * 0.25);
        int sumOfSpaces = viewExpand;
        for(SettingObject item : items) {
            // prepareItem must run before summing, because it sets item.height, in
            // pixels.
            prepareItem(item);
            sumOfSpaces += space + item.height;
            item.bounds.left = (int)(panelRect.left + (panelRect.width() * 0.08));
            item.bounds.right = (int)(panelRect.right - (panelRect.width() * 0.08));
        }
        // The DONE button is half as tall as it is wide, so its height is added as half its width.
        sumOfSpaces += (int)(doneRect.width() * 0.5);
        sumOfSpaces += defSpace;
        // Centres the panel vertically on halfHeight with a total height of sumOfSpaces.
        this.panelRect.bottom = (float)((double) this.halfHeight + (sumOfSpaces * 0.5));
        this.panelRect.top = (float)((double) this.halfHeight - (sumOfSpaces * 0.5));
        // Because each row added one space to the sum but the stacking below puts space only
        // between rows, exactly one space is left between the last row and the DONE button.
        this.doneRect.bottom = this.panelRect.bottom - defSpace;
        this.doneRect.top = (float)(this.doneRect.bottom - doneRect.width() * 0.5);
        // knobRect sits at the origin because onDraw translates the canvas to each row before
        // drawing the switch.
        knobRect.left = 0;
        knobRect.top = 0;
        knobRect.right = (float)(panelRect.width() * 0.15);
        knobRect.bottom = (float)(doneRect.height() * 0.5);

        // For a 150 by 40 track: radius 17, inset 3, travel 150 - (34 + 6) = 110, i.e. the travel
        // always equals width minus height.
        this.knobRadius = (float)((knobRect.height() * 0.85) * 0.5);
        this.knobInset = (knobRect.height() - (knobRadius * 2f)) / 2f;
        knobTravel = knobRect.width() - ((knobRadius * 2) + (knobInset * 2));


        // Stacks the rows: the first starts viewExpand below the panel top and each later one
        // starts space below the previous bottom.
        for(int i = 0; i < items.size(); i++) {
            SettingObject item = items.get(i);
            int finalY = (int)(this.panelRect.top + viewExpand);
            if(i > 0) finalY = items.get(i - 1).bounds.bottom + space;
            item.bounds.left = (int)(panelRect.left + (panelRect.width() * 0.08));
            item.bounds.right = (int)(panelRect.right - (panelRect.width() * 0.08));
            item.bounds.top = finalY;
            item.bounds.bottom = finalY + item.height;
        }

    }

    /**
     * Keeps progress inside [min, max], e.g. clamp(1.4, 0, 1) is 1 and clamp(-0.2, 0, 1) is 0.
     */
    public final double clamp (double progress, double min, double max) {
        return Math.min(max, Math.max(min, progress));
    }

    /**
     * Returns the drawable's own bitmap when it has one; otherwise it draws into a new ARGB_8888
     * bitmap at its intrinsic size, which must be positive since createBitmap rejects zero or
     * negative sizes.
     */
    public Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Reads the current state through enabledQuery and rebuilds the row's text paint, track paint,
     * knob paint and description layout, then sets titleHeight, height and the knob's start and
     * end, replacing whatever an earlier call left there.
     */
    public final SettingObject prepareItem(SettingObject item) {
        boolean state = (boolean) item.enabledQuery.invoke();
        boolean switchable = item.switchable;
        String subText = state ? item.activeDescription : item.inactiveDescription;
        String title = item.title;
        TextPaint subPaint = new TextPaint();

        subPaint.setAntiAlias(true);
        // Only switchable rows colour their description by state (onColor when on, offColor when
        // off); the others use white.
        subPaint.setColor(switchable ? (state ? this.onColor : this.offColor) : Color.WHITE);
        subPaint.setTypeface(this.typeface);
        subPaint.setTextAlign(Paint.Align.LEFT);
        subPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // These paints start fully transparent; onDraw raises them with fadeOutProgress.
        subPaint.setAlpha(0);
        subPaint.setTextSize((float)(itemTextSize * density));

        Paint it = new Paint();
        it.setAntiAlias(true);
        it.setColor(Color.WHITE);
        it.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        it.setAlpha(0);

        item.trackPaint = it;

        Paint strokePaint = new Paint();

        strokePaint.setColor(Color.WHITE);
        strokePaint.setAlpha(0);
        strokePaint.setAntiAlias(true);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        item.knobPaint = strokePaint;

        item.textPaint = subPaint;
        // The description wraps at 62% of the panel width, so panelRect's left and right must
        // already be set when this runs.
        item.layout = new StaticLayout(subText, subPaint, (int) (panelRect.width() * 0.62), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        this.titlePaint.getTextBounds(title, 0, title.length(), this.textBounds);

        item.titleHeight = this.textBounds.height();

        // Height is two title heights plus the wrapped description, e.g. titles of 20 px and a
        // two-line layout of 60 px give 100; the extra title height is the gap between title and
        // description.
        item.height = this.textBounds.height() + this.textBounds.height() + item.layout.getHeight();

        // An item that is on animates its knob from 0 (left) to 1 (right); one that is off goes
        // from 1 to 0.
        item.knobStart = state ? 0f : 1f;
        item.knobEnd = state ? 1f : 0;

        return item;
    }

    /**
     * Whether or not the view is open or not. Represents the open state.
     * @var expanded
     */
    public boolean expanded = false;
    /**
     * The duration, in milliseconds, for the view to fade in. Defaults to 500ms.
     * @var fadeInDuration
     */
    public double fadeInDuration = 500;
    /**
     * The amount of progress until the view is done with fading in.
     * @var fadeInProgress
     */
    public double fadeInProgress;

    /**
     * When the panel fade began; 0 means onDraw should stamp the current time on its next frame.
     */
    public long fadeInStart = 0;

    /**
     * When the current item fade (open or close) began; touch handlers reset it to 0 to restart
     * that fade.
     */
    public long fadeOutStart = 0;
    /**
     * Whether or not the items of this view are shown, or if the view is minimized.
     * @var showingItems
     */
    public boolean showingItems = false;
    /**
     * Whether or not the view is currently closing (items are fading out / collapse is in progress).
     * @var closing
     */
    public boolean closing = false;
    /**
     * The duration, in milliseconds, for the items to fade in or out.
     * @var fadeOutDuration
     */
    public double fadeOutDuration = 500;
    /**
     * The progress of the items fading in or out.
     * @var fadeOutProgress
     */
    public double fadeOutProgress;
    /**
     * The settings button's bounds on the screen.
     * @var buttonRect
     */
    public RectF buttonRect = new RectF();
    /**
     * If the view is expanded, then the view represents what the current view should look like when expanded. The bounds of this view are NOT draw-ready and should be interpolated before drawing.
     * @var panelRect
     */
    public RectF panelRect = new RectF();
    /**
     * Represents a current rectangle morphing. This rectangle is only applicable during a current morph animation sequence
     * @var morphRect
     */
    public RectF morphRect = new RectF();
    /**
     * Text bounds
     * @var textBounds
     */
    public Rect textBounds = new Rect();
    /**
     * The settings icon.
     * @var settingsIcon
     */
    public Bitmap settingsIcon;
    /**
     * Large rectangle in the back.
     * @var panelPaint
     */
    public Paint panelPaint;
    /**
     * Settings icon paint
     * @var iconPaint
     */
    public Paint iconPaint;
    /**
     * Base background color for this view
     * @var backgroundPaint
     */
    public Paint backgroundPaint;

    /**
     * Time of the previous onDraw, used to work out frameDelta.
     */
    public long lastFrameTime;

    /**
     * Milliseconds between the last two frames; drives how far the icon turns.
     */
    public int frameDelta;

    /**
     * Current icon rotation in degrees, kept within [0, 360).
     */
    public float spinAngle;

    /** Time in milliseconds for one full rotation of the settings icon. */
    public double spinDuration = 1000;

    /**
     * Set on the first expanded frame, which also zeroes spinAngle.
     */
    public long spinStartTime;

    public float titleTextSize = 15;

    public float itemTextSize = 10;

    public Paint titlePaint;

    /**
     * Rows drawn in the panel, in order from top to bottom.
     */
    public List<SettingObject> items = new ArrayList<>();

    /**
     * Scratch value holding the state of the row being drawn; overwritten for every row.
     */
    public boolean currentValue;

    public Rect iconBounds = new Rect();

    public double density;

    public Paint doneButtonPaint;

    public Paint doneTextPaint;

    public RectF doneRect = new RectF();

    public float knobRadius;

    public float knobInset;

    public RectF knobRect = new RectF();

    /**
     * Shared scratch value: for each row it first holds the eased time progress and then the
     * blended knob position.
     */
    public double toggleProgress;

    public int onColor = Color.parseColor("#7ac943");

    public int offColor = Color.parseColor("#c1272d");

    public Paint arrowPaint;

    public Bitmap arrowIcon;

    /**
     * Horizontal distance the knob centre moves from position 0 to position 1.
     */
    public float knobTravel;

    public String title = "Settings View";

    /**
     * Set in onMeasure; halfWidth and halfHeight are integer halves, e.g. 1081 gives 540.
     */
    public int viewWidth, viewHeight, halfWidth, halfHeight;

    public Typeface typeface;

    /**
     * Bounds of the row being drawn; points at that row's own Rect.
     */
    public Rect currentItemBounds;

    /**
     * Each frame measures frameDelta, eases the panel in, spins the icon and, while items show,
     * runs the open or close fade and each row's toggle animation; when not expanded it draws
     * nothing visible and stops calling invalidate.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // On the first frame lastFrameTime is still 0, so this delta is taken from the epoch.
        this.frameDelta = (int)(System.currentTimeMillis() - this.lastFrameTime);
        this.lastFrameTime = System.currentTimeMillis();
        if(this.expanded) {
            if(this.fadeInStart == 0L) this.fadeInStart = System.currentTimeMillis();
            // Ease-out cubic 1 - (1 - t)^3 with t the clamped elapsed fraction; 250 ms into 500 ms
            // gives 1 - 0.5^3 = 0.875.
            this.fadeInProgress = (1.0 - Math.pow(clamp(1.0 - (System.currentTimeMillis() - this.fadeInStart) / this.fadeInDuration, 0.0, 1.0), 3D));

            // Built by RectUtils.interpolate from buttonRect, panelRect and fadeOutProgress, so
            // the rounded shape follows the item fade rather than fadeInProgress.
            this.morphRect = RectUtils.interpolate(this.buttonRect, this.panelRect, this.fadeOutProgress);

            // Only before the items are shown does the panel fade to alpha 90 and the icon to 255;
            // once they show, the block below drives both.
            if(!this.showingItems) {
                this.panelPaint.setAlpha((int)(this.fadeInProgress * 90));
                this.iconPaint.setAlpha((int)(this.fadeInProgress * 255));
            }
            canvas.drawPaint(this.backgroundPaint);
            canvas.drawRoundRect(this.morphRect, 75, 75, this.panelPaint);
            canvas.save();
            // The rotation uses the angle from the previous frame, because spinAngle is only
            // advanced after this call.
            canvas.rotate(this.spinAngle, this.iconBounds.left + this.iconBounds.width() / 2.0f, this.iconBounds.top + this.iconBounds.height() / 2.0f);
            if(this.spinStartTime == 0L) {
                this.spinStartTime = System.currentTimeMillis();
                this.spinAngle = 0.0f;
            }
            // Adds 360 * frameDelta / spinDuration degrees: 16 ms at 1000 ms per turn adds 5.76; a
            // delta of 0 divides to infinity and adds 0.
            this.spinAngle = this.spinAngle + (float) (360.0 / (this.spinDuration / this.frameDelta));
            // Wraps negative angles into [0, 360): -10 gives 359 - 9 = 350 and -360 gives 0.
            if(this.spinAngle < 0.0f) this.spinAngle = 359.000f - (-this.spinAngle - 1) % 360.000f;
            else this.spinAngle = this.spinAngle % 360.000f;
            canvas.drawBitmap(this.settingsIcon, null, this.iconBounds, this.iconPaint);
            canvas.restore();

            if(this.showingItems) {
                if(this.fadeOutStart == 0L) this.fadeOutStart = System.currentTimeMillis();
                if(this.closing) {
                    // While closing the curve runs (1 - t)^3 from 1 down to 0; 250 ms into 500 ms
                    // gives 0.125.
                    this.fadeOutProgress = ((Math.pow(clamp(1.0 - (System.currentTimeMillis() - this.fadeOutStart) / this.fadeOutDuration, 0.0, 1.0), 3D)));
                    // The clamp makes the value exactly 0 once fadeOutDuration has passed, which
                    // ends the close and hides the items.
                    if(this.fadeOutProgress == 0) {
                        this.showingItems = false;
                        this.closing = false;
                    }
                } else this.fadeOutProgress = ((1.0 - Math.pow(clamp(1.0 - (System.currentTimeMillis() - this.fadeOutStart) / this.fadeOutDuration, 0.0, 1.0), 3D)));
                this.titlePaint.setAlpha((int)(255 * fadeOutProgress));
                // The panel goes from white at alpha 90 to black at alpha 255 as the items open;
                // at progress 0.5 it is grey 127 at alpha 172.
                int inv = (int)(255 * (1.0 - fadeOutProgress));
                this.panelPaint.setColor(Color.argb(255, inv, inv, inv));
                this.panelPaint.setAlpha((int)(90 + 165 * fadeOutProgress));
                this.arrowPaint.setAlpha((int)(255 * fadeOutProgress));
                this.doneButtonPaint.setAlpha((int)(190 * fadeOutProgress));
                this.doneTextPaint.setAlpha((int)(255 * fadeOutProgress));
                this.backgroundPaint.setAlpha((int)(100 * fadeOutProgress));
                this.iconPaint.setAlpha((int)(255 * (1.0 - fadeOutProgress)));
                for (SettingObject item : this.items) {
                    this.currentValue = (boolean) item.enabledQuery.invoke();
                    // A stamp of 0 means the toggle animation should start on this frame; a tap
                    // resets it.
                    if(item.toggleStartTime == 0L) item.toggleStartTime = System.currentTimeMillis();
                    this.toggleProgress = (1.0 - Math.pow(clamp(1.0 - (System.currentTimeMillis() - item.toggleStartTime) / (double)500, 0, 1), 3));
                    // Track colour runs from (102,102,102) to (190,255,138) as an item turns on,
                    // and back the other way as it turns off.
                    item.trackPaint.setColor(Color.argb(255,
                            (int)(currentValue ? 102 + 88 * toggleProgress : 190 - 88 * toggleProgress),
                            (int)(currentValue ? 102 + 153 * toggleProgress : 255 - 153 * toggleProgress),
                            (int)(currentValue ? 102 + 36 * toggleProgress : 138 - 36 * toggleProgress))
                    );
                    // The knob goes from white to black when turning on and from black to white
                    // when turning off.
                    item.knobPaint.setColor(Color.argb(255, (int)(currentValue ? 255 - 255 * toggleProgress : 255 * toggleProgress), (int)(currentValue ? 255 - 255 * toggleProgress : 255 * toggleProgress), (int)(currentValue ? 255 - 255 * toggleProgress : 255 * toggleProgress)));
                    // Blend from knobStart to knobEnd by
                    // toggleProgress. The result is also stored back into toggleProgress. With
                    // knobStart 0, knobEnd 1 and progress 0.875, the knob sits at 0.875.
                    item.knobPosition = (float)(this.toggleProgress = (item.knobEnd - item.knobStart) * toggleProgress + item.knobStart);
                    currentItemBounds = item.bounds;
                    // Alpha must be set after setColor, since the argb colours above reset it to
                    // 255.
                    item.textPaint.setAlpha((int)(255 * fadeOutProgress));
                    item.trackPaint.setAlpha((int)(255 * fadeOutProgress));
                    item.knobPaint.setAlpha((int)(255 * fadeOutProgress));
                    // The title baseline sits one titleHeight below the row top.
                    canvas.drawText(item.title, currentItemBounds.left, currentItemBounds.top + item.titleHeight, this.titlePaint);
                    canvas.save();
                    // The description is drawn with its bottom edge on the row bottom.
                    canvas.translate(currentItemBounds.left, currentItemBounds.bottom - item.layout.getHeight());
                    item.layout.draw(canvas);
                    canvas.restore();
                    canvas.save();
                    // Moves the origin so knobRect lies against the row's right edge, centred
                    // vertically on the row.
                    canvas.translate(currentItemBounds.right - knobRect.width(), (float)(currentItemBounds.centerY() - (knobRect.height() *0.5)));
                    if(item.switchable) {
                        canvas.drawRoundRect(knobRect, (float)(knobRect.height() * 0.5),(float)(knobRect.height() * 0.5), item.trackPaint);
                        // Knob centre x = knobInset + knobRadius + knobTravel * knobPosition. A
                        // knobPosition of 0 puts the knob at the left end of the track and 1 at the
                        // right end.
                        canvas.drawCircle(knobInset + knobRadius + knobTravel * item.knobPosition, (float)(knobRect.height() * 0.5), knobRadius, item.knobPaint);
                    } else canvas.drawBitmap(this.arrowIcon, null, this.knobRect, this.arrowPaint);
                    canvas.restore();
                    canvas.drawRoundRect(this.doneRect, (float)(this.doneRect.height() * 0.5), (float)(this.doneRect.height() * 0.5), this.doneButtonPaint);
                    // Subtracting half of ascent plus descent centres the glyphs vertically:
                    // ascent -30 and descent 8 move the baseline 11 px below centerY.
                    canvas.drawText("DONE", this.doneRect.centerX(), this.doneRect.centerY() - ((this.doneTextPaint.ascent() + this.doneTextPaint.descent()) / (float) 2), this.doneTextPaint);
                }

            }

            // Asks for another frame, so every animation keeps running for as long as the view
            // stays expanded.
            invalidate();
        } else canvas.drawColor(Color.TRANSPARENT);
    }

    /**
     * Uses the full size offered by both specs, whatever their mode, and then lays everything out
     * again.
     */
    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.halfHeight = viewHeight / 2;
        this.halfWidth = viewWidth / 2;

        setMeasuredDimension(this.viewWidth, this.viewHeight);

        Logger.debug(title, new StringBuilder("onMeasure: ").append(viewWidth).append(" ").append(viewHeight).append(" ").append(density).toString());

        this.layoutBounds();
    }

    /**
     * Handles only ACTION_DOWN while expanded: with items showing, a tap on a row toggles it and a
     * tap on DONE starts the close; otherwise only a tap on the button opens the items.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN && this.expanded) {
            if(showingItems) {
                for(SettingObject item : items) {
                    // Edges are excluded by the strict comparisons; any row, switchable or not,
                    // toggles when tapped.
                    if(event.getX() > item.bounds.left && event.getX() < item.bounds.right && event.getY() > item.bounds.top && event.getY() < item.bounds.bottom) {
                        // Writes the negation of the current state, then restarts that row's
                        // toggle animation.
                        item.setValue.invoke(!(boolean) item.enabledQuery.invoke());
                        item.toggleStartTime = 0L;
                        // abs(1 - x) swaps 0 and 1; when enabledQuery reports the new value,
                        // prepareItem then sets the same pair.
                        item.knobStart = Math.abs(1 - item.knobStart);
                        item.knobEnd = Math.abs(1 - item.knobEnd);
                        prepareItem(item);
                        // The new description may wrap to another line count, so the items and
                        // the panel are laid out again.
                        layoutBounds();
                        return true;
                    }
                }
                // Starts the close by setting closing and zeroing fadeOutStart so the curve starts
                // on the next frame.
                if(event.getX() > doneRect.left && event.getX() < doneRect.right && event.getY() > doneRect.top && event.getY() < doneRect.bottom) {
                    this.closing = true;
                    this.fadeOutStart = 0;
                    return true;
                }
            } else {
                // Opens the items and restarts the item fade from its first frame.
                if(event.getX() > this.buttonRect.left && event.getX() < this.buttonRect.right && event.getY() > this.buttonRect.top && event.getY() < this.buttonRect.bottom) {
                    this.showingItems = true;
                    this.fadeOutStart = 0L;
                    return true;
                }
            }
        }
        // Keeps consuming touches while items show; when collapsed, returning false on ACTION_DOWN
        // means the rest of that gesture is not delivered here.
        return (this.showingItems);
    }

    /**
     * Only the RGB of the colour shows at first; alpha is cleared here and onDraw raises it to 100
     * * fadeOutProgress while items show.
     */
    public void setBgColor(int color) {
        this.backgroundPaint.setColor(color);
        this.backgroundPaint.setAlpha(0);
    }
}
