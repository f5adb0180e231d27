/*
 * Inflates each app layout under Robolectric, checks the views it expects by id and type, and
 * renders the tree into a bitmap at the configured phone size. render advances the main looper's
 * clock before each measure, layout and draw, so posted work and timed fades move forward between
 * passes. Each test then checks a size, colour or position that only holds after layout: the
 * background colour handed on, the vertical stacking of pager pages, the grey colour matrix, and
 * the overlay filling the screen. ShadowMovie stands in for android.graphics.Movie in every test
 * here.
 */
package galtetix.ig

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.cardview.widget.CardView
import app.callback.LayoutListener
import app.callback.PausableMedia
import app.callback.VisibilityListener
import app.pager.OnboardingPagerAdapter
import galtetix.ig.viewpager.ExtendedViewPager
import galtetix.ig.viewpager.VerticalViewPager
import galtetix.ig.views.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Each layout inflates with its views by id, then measures, lays out and draws at a phone size (1080 x 1920). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [ShadowMovie::class])
class LayoutsTest {
    /**
     * Wrapped in an AppCompat theme so the layouts' AppCompat and CardView attributes resolve when
     * inflated.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat)

    /**
     * Each tested layout has a FrameLayout root; another root type fails the cast.
     */
    private fun inflate(layout: Int) = LayoutInflater.from(context).inflate(layout, null) as FrameLayout

    /**
     * Fails with the id and the found class in the message when the view is missing or of another
     * type.
     */
    private inline fun <reified T : View> ViewGroup.view(id: Int): T = findViewById<View>(id).let { assertTrue("$id is ${it?.javaClass}", it is T); it as T }

    /** Draws the tree twice, 2.1 s apart (the views' fades run on the clock). */
    private fun render(root: View) {
        // 360 x 640 dp at xxhdpi (3 px per dp) gives 1080 x 1920 px.
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
            // Exact specs make the root take the whole bitmap whatever its own layout params say.
            root.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            // Cleared between passes so the second draw does not sit on top of the first.
            bitmap.eraseColor(Color.TRANSPARENT)
            root.draw(Canvas(bitmap))
        }
    }

    @Test
    fun linkHandlerActivity() {
        val root = inflate(R.layout.link_handler_activity)
        assertEquals(R.id.link_handler_parent_layout, root.id)
        val bg = root.view<BackgroundColorView>(R.id.bg_color_view)
        val share = root.view<LinkShareView>(R.id.link_share_view)
        assertTrue(root.view<ExtendedViewPager>(R.id.media_view_pager).layoutParams is FrameLayout.LayoutParams)
        root.view<GrantPermissionAlertView>(R.id.gpa_view)
        share.setBgColorView(bg)
        // 1920 - 1728 leaves a 192 px strip below the share view, where the background colour
        // shows.
        share.layoutParams.height = 1728
        root.view<GifView>(R.id.link_gif_view).layoutParams.height = 1728
        share.changeBgColor(Color.WHITE)
        render(root)
        // Below the shrunk LinkShareView the strip shows its background colour, handed on to BackgroundColorView.
        assertEquals(1728, share.height)
        assertEquals(share.backgroundPaint.color, bg.color)
    }

    @Test
    fun activityMain() {
        val root = inflate(R.layout.activity_main)
        val pager = root.view<VerticalViewPager>(R.id.tutorial_view_pager)
        val sizes = ArrayList<Int>()
        root.view<TutorialControlView>(R.id.tutorial_control_view).setCallback(object : LayoutListener {
            override fun onFinishSelected() {}
            override fun onSizeChanged(newWidth: Int, newHeight: Int) { sizes += listOf(newWidth, newHeight) }
            override fun onBackSelected() {}
            override fun onNextSelected() {}
        })
        // A no-op listener, set before the adapter is attached.
        val adapter = OnboardingPagerAdapter(pager, context).apply { lastPageListener = VisibilityListener {} }
        pager.adapter = adapter
        // Keeps neighbouring pages attached, so cards 0 and 1 both have positions to read.
        pager.offscreenPageLimit = 5
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(root) // a ViewPager fills only in a window
        render(root)
        // Only the first report is checked: the control view gets the full 1080 x 1920 size.
        assertEquals(listOf(1080, 1920), sizes.take(2))
        // Pages stack vertically: the next page sits one page height below the current one, on screen.
        fun at(page: Int) = adapter.cards[page].let { listOf(it.left + it.translationX.toInt() - pager.scrollX, it.top + it.translationY.toInt()) }
        // For page 1 at item 0, the ViewPager puts it at left 1080; the transformer adds -1080
        // (width times position 1) on x and +1920 on y, giving (0, 1920). After moving to item 1,
        // scrollX is 1080 and page 0 has position -1, so 0 + 1080 - 1080 = 0 and y is -1920.
        assertEquals(listOf(listOf(0, 0), listOf(0, 1920)), listOf(at(0), at(1)))
        pager.setCurrentItem(1, false)
        render(root)
        assertEquals(listOf(listOf(0, -1920), listOf(0, 0)), listOf(at(0), at(1)))
    }

    @Test
    fun mediaCardLayout() {
        val root = inflate(R.layout.media_card_layout)
        val card = root.view<CardView>(R.id.card_view)
        val image = root.view<ImageManipulationView>(R.id.image_manipulator)
        root.view<VideoView>(R.id.video_view)
        render(root) // measured before its image is set
        image.image = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Recomputes the view's drawing rects for the new 300 x 400 image before the second
        // render.
        image.updateRects()
        render(root)
        assertEquals(1080, card.width)
        val grey = image.apply { setSaturation(0f) }.colorMatrix.array
        // At saturation 0 the red and green rows of the 4 x 5 matrix are equal, so red and green
        // come out the same, which is grey.
        assertEquals(grey.slice(0..4), grey.slice(5..9))
    }

    @Test
    fun overlayLayout() {
        val root = inflate(R.layout.overlay_layout)
        val up = root.view<UpProcessingView>(R.id.up_processing_view)
        var shown = false
        up.listener = object : PausableMedia {
            override fun isActive() = false
            override fun hideView() {}
            override fun showView() { shown = true }
        }
        fun solid(color: Int) = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // setImages makes the view call showView on its listener, which the next line checks.
        up.setImages(solid(Color.RED), listOf(solid(Color.BLUE), solid(Color.GREEN)))
        assertTrue(shown)
        render(root)
        // The overlay view fills the full 1920 px height of the render.
        assertEquals(1920, up.height)
    }
}
