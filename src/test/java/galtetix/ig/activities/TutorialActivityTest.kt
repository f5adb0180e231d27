/*
 * Robolectric tests that drive TutorialActivity through its control bar and its crash handling.
 * launch points Prefs at the preferences the test reads and builds a resumed activity. tap touches
 * one area of the control bar and advances the main looper; the tests then check the pager page,
 * the tut_start and tut_finish flags and the analytics events whose names start with "tutorial".
 * The crash test hands an exception to the JVM-wide handler the activity installs and follows the
 * error screen's restart button.
 */
package galtetix.ig.activities

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import app.log.Prefs
import cat.ereza.customactivityoncrash.activity.DefaultErrorActivity
import com.google.firebase.analytics.FirebaseAnalytics
import galtetix.ig.R
import galtetix.ig.viewpager.VerticalViewPager
import galtetix.ig.views.TutorialControlView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCustomActivityOnCrash::class])
class TutorialActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("Galtetix-69", Context.MODE_PRIVATE)
    /**
     * JUnit makes a new instance for each test, so this list is emptied before each test and
     * names() sees only that test's events.
     */
    private val events = FirebaseAnalytics.getInstance(app).events.apply { clear() }
    // onStart installs the crash handler for the whole JVM; later tests get the old one back.
    private val handler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun tearDown() = Thread.setDefaultUncaughtExceptionHandler(handler)

    /** Opens the tutorial as the main screen does, with the preferences it has set up. */
    private fun launch(): TutorialActivity {
        // Set before each build, so a second launch in the same test sees the flags the first one
        // wrote.
        Prefs.instance = Prefs().apply { sharedPreferences = prefs; editor = prefs.edit() }
        return Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
    }

    /** Taps the control bar's primary (next / finish) or secondary (back) area. */
    private fun Activity.tap(primary: Boolean) {
        val bar = findViewById<TutorialControlView>(R.id.tutorial_control_view)!!
        val rect = if (primary) bar.primaryRect else bar.secondaryRect
        // The point is halfway between the area's inner edge and the bar's edge: a 1000 px bar
        // with primary left 600 is touched at x 800, and a secondary right of 300 at x 150.
        val x = if (primary) (rect.left + bar.width) / 2 else rect.right / 2
        // Only ACTION_DOWN is sent, so the bar must act on the down event.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, (rect.top + bar.height) / 2, 0))
        // Runs the tasks the tap posted, including delayed ones up to a second, before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun names() = events.map { it.name }.filter { it.startsWith("tutorial") }

    @Test
    fun pagesForwardAndBackThenFinishesOnce() {
        val activity = launch()
        val pager = activity.findViewById<VerticalViewPager>(R.id.tutorial_view_pager)!!
        assertTrue(prefs.getBoolean("tut_start", false))
        // Page 0 plus four taps is page 4, the bar's final step.
        repeat(4) { activity.tap(true) }
        assertEquals(4, pager.currentItem)
        assertTrue(activity.findViewById<TutorialControlView>(R.id.tutorial_control_view)!!.isFinalStep)
        activity.tap(false)
        assertEquals(3, pager.currentItem)
        activity.tap(true)
        // A primary tap on the final step finishes the activity instead of paging.
        activity.tap(true)
        assertTrue(activity.isFinishing && prefs.getBoolean("tut_finish", false))
        assertEquals(listOf("tutorial_started", "tutorial_finished"), names())
        assertTrue(events.last().params.containsKey("tutorial_read_time"))
        // A second run logs neither event, and back on the first page closes it.
        val again = launch()
        again.tap(false)
        assertTrue(again.isFinishing)
        assertEquals(2, names().size)
    }

    @Test
    fun crashScreenRestartOpensTheMainScreen() {
        launch()
        // Called directly rather than by throwing, so the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val error = shadowOf(app).nextStartedActivity
        assertEquals(DefaultErrorActivity::class.java.name, error.component!!.className)
        // Built from the captured intent, which carries what the error screen reads.
        val screen = Robolectric.buildActivity(DefaultErrorActivity::class.java, error).setup().get()
        screen.findViewById<Button>(cat.ereza.customactivityoncrash.R.id.customactivityoncrash_error_activity_restart_button)!!.performClick()
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
