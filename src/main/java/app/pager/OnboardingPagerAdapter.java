/*
 * Builds a five-page onboarding carousel of tutorial page views. Each page gets a background
 * bitmap, a title bitmap and, for the first three pages, a second bitmap, each placed by a RectF
 * whose values all lie between 0 and 1. As the pager scrolls, each live page receives its offset
 * from the scroll position clamped to the range -1 to 1. Selecting a page tells lastPageListener
 * whether it is the last one. Pages enter the cards list when instantiated and leave it as null
 * when destroyed, and the scroll loop skips them then.
 */
package app.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.callback.VisibilityListener;
import app.carousel.TutorialPageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import galtetix.ig.R;

public class OnboardingPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    public ViewPager viewPager;
    public Context context;
    // Indexed by page position; a page that is not instantiated is null.
    public List<TutorialPageView> cards = new ArrayList<>(Collections.nCopies(getCount(), (TutorialPageView) null));
    /**
     * Fractional page position: page index plus offset toward the next page.
     */
    public double scrollPosition = 0.0;
    public VisibilityListener lastPageListener;

    public OnboardingPagerAdapter(ViewPager viewPager, Context context) {
        this.viewPager = viewPager;
        this.context = context;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public double relativeOffset;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // For example, page 1 scrolled 30% toward page 2 gives 1.3.
        scrollPosition = position + positionOffset;

        // The cards list holds one entry per page, null for pages the pager has not instantiated.
        for (int i = 0; i < 5; i++) {
            if (cards.get(i) != null) {
                // Positive for pages to the right of the scroll position, negative for pages to
                // the left.
                relativeOffset = (i - scrollPosition);
                // At 1.3, page 2 gets 0.7, page 1 gets -0.3, and page 0 gets -1.3, clamped to -1.
                cards.get(i).setScroll((float) Math.min(1, Math.max(-1, relativeOffset)));
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only the last page reports visible. lastPageListener must be set before any page is
        // selected.
        if (position == 4) {
            // Index 4 is the fifth and last page.
            lastPageListener.onVisibilityChanged(true);
        } else {
            lastPageListener.onVisibilityChanged(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TutorialPageView pageView = new TutorialPageView(context);
        // Adding 1 maps positions 0 to 4 onto cases 1 to 5; any other position leaves the page
        // without images.
        switch(position + 1) {
            case 1:
                pageView.setBgImage(toBitmap(context.getDrawable(R.drawable.step_01_back)));
                pageView.leftImage = toBitmap(context.getDrawable(R.drawable.step_01_title));
                // RectF arguments are left, top, right and bottom.
                pageView.leftLayout = new RectF(0.0840f, 0.1971f ,0.4312f, 0.3845f);
                pageView.rightImage = toBitmap(context.getDrawable(R.drawable.step_01_sub));
                pageView.rightLayout = new RectF(0.05044f, 0.6293f ,0.9505f, 0.8066f);
                break;
            case 2:
                pageView.setBgImage(toBitmap(context.getDrawable(R.drawable.step_02_back)));
                pageView.leftImage = toBitmap(context.getDrawable(R.drawable.step_02_title));
                pageView.leftLayout = new RectF(0.3247f, 0.1354f ,0.8940f, 0.3244f);
                pageView.rightImage = toBitmap(context.getDrawable(R.drawable.step_02_sub));
                pageView.rightLayout = new RectF(0.09405f, 0.7997f ,0.9069f, 0.90417f);
                break;
            case 3:
                pageView.setBgImage(toBitmap(context.getDrawable(R.drawable.step_03_back)));
                pageView.leftImage = toBitmap(context.getDrawable(R.drawable.step_03_title));
                pageView.leftLayout = new RectF(0.07722f, 0.1439f ,0.8574f, 0.3675f);
                pageView.rightImage = toBitmap(context.getDrawable(R.drawable.step_03_sub));
                pageView.rightLayout = new RectF(0.07821f, 0.4547f ,0.9475f, 0.7169f);
                break;
            // Pages 4 and 5 set only a title image and layout, leaving the right image and layout
            // unset.
            case 4:
                pageView.setBgImage(toBitmap(context.getDrawable(R.drawable.step_04_back)));
                pageView.leftImage = toBitmap(context.getDrawable(R.drawable.step_04_title));
                pageView.leftLayout = new RectF(0.1884f, 0.1037f ,0.9176f, 0.2776f);
                break;
            case 5:
                pageView.setBgImage(toBitmap(context.getDrawable(R.drawable.step_05_back)));
                pageView.leftImage = toBitmap(context.getDrawable(R.drawable.step_05_title));
                pageView.leftLayout = new RectF(0.1750f, 0.1092f ,0.9277f, 0.1686f);
                break;
            default: break;
        }

        // A new page starts at scroll 0 until the next scroll event sets its clamped offset.
        pageView.setScroll(0);
        // Recording the page lets onPageScrolled reach it on later scroll events.
        cards.set(position, pageView);
        container.addView(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Clearing the slot makes the scroll loop skip this page until it is instantiated again.
        cards.set(position, null);
        container.removeView((View) object);
    }

    public Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned directly, without copying or redrawing.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        // The drawable must report a positive intrinsic width and height, since createBitmap
        // rejects zero or negative dimensions.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, because a drawable paints into its bounds.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
