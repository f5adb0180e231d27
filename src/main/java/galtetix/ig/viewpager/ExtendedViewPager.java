/*
 * One internal listener passes each page event on to the public pageChangeListeners list, read at
 * event time, so the list can be set or replaced whenever needed. A gesture detector sees every
 * touch before normal dispatch and turns a single tap on the current card into
 * callback.onPageChanged. The tap counts only when the tap falls inside the padding box and the
 * current index is below count, so setCount and setCallback must be called before taps have any
 * effect.
 */
package galtetix.ig.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import app.callback.ScrollListener;

/**
 * A ViewPager that forwards its page events to pageChangeListeners and reports a tap on the
 * current card to its callback as onPageChanged.
 */
public class ExtendedViewPager extends ViewPager {
    /**
     * May stay null; events are then dropped.
     */
    public List<OnPageChangeListener> pageChangeListeners;
    public ScrollListener callback;
    /**
     * Taps are reported only while the current index is below this value; at zero no tap is
     * reported.
     */
    public int count;
    private final GestureDetector tapDetector;

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListeners != null) for (OnPageChangeListener l : pageChangeListeners) l.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (pageChangeListeners != null) for (OnPageChangeListener l : pageChangeListeners) l.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListeners != null) for (OnPageChangeListener l : pageChangeListeners) l.onPageScrollStateChanged(state);
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The current card fills the area inside the padding; its neighbours show in the padding.
                if (callback != null && getCurrentItem() < count
                        && e.getX() > getPaddingLeft() && e.getX() < getWidth() - getPaddingRight()
                        && e.getY() > getPaddingTop() && e.getY() < getHeight() - getPaddingBottom()) {
                    // With width 1000 and padding 100 on each side, a tap at x 500 is reported and
                    // one at x 50, on the neighbouring card, is not.
                    callback.onPageChanged(getCurrentItem());
                }
                // dispatchTouchEvent ignores the detector's result, so the tap still reaches the
                // pager either way.
                return false;
            }
        });
    }

    public void setCallback(ScrollListener callback) {
        this.callback = callback;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the detector first, even ones a child goes on to consume, and
        // dispatch then continues unchanged.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
