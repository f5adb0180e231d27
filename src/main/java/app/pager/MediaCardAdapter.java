/*
 * Pages a list of media packets as cards. Each card decodes the packet's preview bytes into an
 * image manipulation view that shows a play marker for videos. The constructor registers the
 * adapter in the pager's own listener list, so every scroll offset reaches onPageScrolled. There
 * each instantiated card is re-elevated, shrunk and covered according to its distance from the
 * fractional scroll position, and a scroll listener, if set, gets the progress. The animate
 * methods start saturation or side animations on one card's view by setting its flags and
 * requesting a redraw.
 */
package app.pager;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.callback.ScrollListener;
import app.log.Logger;
import app.media.MediaPacket;
import app.media2.MediaKind;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import galtetix.ig.R;
import galtetix.ig.viewpager.ExtendedViewPager;
import galtetix.ig.views.ImageManipulationView;

public class MediaCardAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    public int screenWidth;
    public int itemCount;
    /**
     * One more than the item count, so with a distance of at most itemCount - 1 the lowest
     * elevation is 2.
     */
    public int topElevation;
    public List<MediaPacket> mediaItems;
    public CardView[] cardViews;
    public List<VideoView> videoViews;
    public ImageManipulationView[] manipulatorViews;
    public ScrollListener mScrollListener;
    /**
     * Fractional page position, the page index plus the offset toward the next page.
     */
    public double currentPosition = 0;

    public LayoutInflater inflater;
    public ExtendedViewPager viewPager;

    /**
     * The arrays are sized once from the list here, one slot per item, filled as pages are
     * instantiated.
     */
    public MediaCardAdapter(List<MediaPacket> items, Activity context, ExtendedViewPager vPager) {
        viewPager = vPager;
        mediaItems = items;
        // Inflation uses the application context rather than the activity.
        inflater = LayoutInflater.from(context.getApplicationContext());

        int[] dimens = ScreenUtils.getScreenSize(context);
        screenWidth = dimens[0];

        itemCount = items.size();
        cardViews = new CardView[itemCount];
        manipulatorViews = new ImageManipulationView[itemCount];
        videoViews = new ArrayList<>(Collections.nCopies(itemCount, (VideoView) null));
        topElevation = itemCount + 1;
        // The listener list is created on demand so the adapter can register itself even when no
        // other listener has.
        if (viewPager.pageChangeListeners == null) {
            viewPager.pageChangeListeners = new ArrayList<>();
        }
        viewPager.pageChangeListeners.add(this);
    }

    public double relScroll;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Logger.error("MediaCardAdapted", "onPageScrolled: POS: " + position + " OFF: " + positionOffset);
        // For example, page 1 scrolled 40% toward page 2 gives 1.4.
        currentPosition = position + positionOffset;
        if (mScrollListener != null) {
            // Progress is position divided by item count, so with 4 items the last page reports
            // 0.75.
            mScrollListener.onScrolled(currentPosition / itemCount, viewPager.getCurrentItem());
        }

        for (int i = 0; i < itemCount; i++) {
            if (cardViews[i] != null) {
                // Distance of card i from the scroll position; at 1.4, card 2 is 0.6 away and card
                // 1 is 0.4 away.
                relScroll = Math.abs(currentPosition - i);
                // With 3 items, card 2 at distance 0.6 gets elevation 4 - 0.6 = 3.4, so the
                // nearest card sits on top.
                cardViews[i].setCardElevation((float) (topElevation - relScroll));
                // Scale drops 0.175 per page of distance: 0.6 gives 0.895.
                cardViews[i].setScaleX((float) (1 - relScroll * 0.175));
                cardViews[i].setScaleY((float) (1 - relScroll * 0.175));
                // The manipulator slot is filled in the same instantiateItem call as the card
                // slot, so it is set whenever the card is; distance 0.6 gives a cover of 0.15.
                manipulatorViews[i].setCoverTransparency(relScroll / 4);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return mediaItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.media_card_layout, container, false);

        CardView cardView = itemView.findViewById(R.id.card_view);
        // Corner radius is 10.5% of the screen width, e.g. 113.4 for a width of 1080.
        cardView.setRadius((float) (screenWidth * 0.7 * 0.15));
        cardViews[position] = cardView;

        ImageManipulationView iv = itemView.findViewById(R.id.image_manipulator);
        byte[] image = mediaItems.get(position).preview;
        boolean isVideo = mediaItems.get(position).kind == MediaKind.VIDEO;
        iv.image = BitmapFactory.decodeByteArray(image, 0, image.length);
        // Only video items show the play marker.
        iv.showPlay = isVideo;
        iv.updateRects();
        // Each page keeps its own slot, whatever order the pages are instantiated in.
        videoViews.set(position, itemView.findViewById(R.id.video_view));
        manipulatorViews[position] = iv;

        container.addView(itemView);
        return itemView;
    }

    // Each animation starts only if it is not already running
    public void animateSpotlight(int position) {
        ImageManipulationView view = manipulatorViews[position];
        // The flag check keeps a running animation from being restarted, which would reset its
        // start time.
        if (!view.animatingSaturation) {
            view.animatingSaturation = true;
            // Start time is reset to 0 and the duration set to 1000 before invalidate requests the
            // redraw.
            view.startTime = 0L;
            view.duration = 1000.0;
            view.invalidate();
        }
    }

    public void animateFadeIn(int position) {
        ImageManipulationView view = manipulatorViews[position];
        // Same guard as the spotlight, with a 250 duration and the left flag.
        if (!view.animatingLeft) {
            view.animatingLeft = true;
            view.startTime = 0L;
            view.duration = 250.0;
            view.invalidate();
        }
    }

    public void animateFadeOut(int position) {
        ImageManipulationView view = manipulatorViews[position];
        // Same guard, with a 250 duration and the right flag.
        if (!view.animatingRight) {
            view.animatingRight = true;
            view.startTime = 0L;
            view.duration = 250.0;
            view.invalidate();
        }
    }
}
