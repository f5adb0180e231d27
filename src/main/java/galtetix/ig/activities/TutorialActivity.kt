/*
 * Shows the onboarding tutorial as a vertical pager driven by a TutorialControlView whose next,
 * back and finish callbacks move between pages or close the screen. The pager adapter reports when
 * the last page is visible, and the control view then switches to its final-step mode. Preference
 * flags make sure the start and finish analytics events are logged only once per install, with the
 * reading time measured from onCreate. onSizeChanged keeps the pager near a 1.85 height-to-width
 * ratio, using the screen size read in onCreate.
 */
package galtetix.ig.activities

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import app.pager.OnboardingPagerAdapter as TutorialPagerAdapter
import app.log.Prefs
import app.callback.LayoutListener
import app.callback.VisibilityListener
import kotlin.math.max
import app.util.ScreenUtils
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.config.CaocConfig
import galtetix.ig.R
import galtetix.ig.viewpager.VerticalViewPager
import galtetix.ig.views.TutorialControlView

class TutorialActivity : AppCompatActivity(), LayoutListener, VisibilityListener {
    private lateinit var viewPager: VerticalViewPager
    private lateinit var lp: FrameLayout.LayoutParams
    private lateinit var tutorialControlView: TutorialControlView
    private lateinit var fireBaseInstance: FirebaseAnalytics
    private var startTime = 0L

    private var screenHeight = 0.0
    private var screenWidth = 0.0

    private lateinit var sharedPrefs: Prefs

    /**
     * The crash screen is configured here, but it takes effect only once
     * CustomActivityOnCrash.install runs in onStart; its restart button opens
     * AuthenticationActivity.
     */
    init {
        CaocConfig.Builder.create()
            .backgroundMode(CaocConfig.BACKGROUND_MODE_SHOW_CUSTOM)
            .showRestartButton(true)
            .restartActivity(AuthenticationActivity::class.java)
            .apply()
    }

    override fun onVisibilityChanged(isLastStep: Boolean) {
        tutorialControlView.isFinalStep = isLastStep
    }

    /**
     * The tut_finish flag stops the event from being logged again on later completions; the read
     * time is in whole seconds, e.g. 95,400 ms becomes 95.
     */
    override fun onFinishSelected() {
        if (!sharedPrefs.sharedPreferences.getBoolean("tut_finish", false)) {
            sharedPrefs.editor.putBoolean("tut_finish", true)
            sharedPrefs.editor.commit()
            fireBaseInstance.logEvent("tutorial_finished", Bundle().apply {
                putInt("tutorial_read_time", ((System.currentTimeMillis() - startTime) / 1000).toInt())
            })
        }
        finish()
    }

    override fun onNextSelected() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sharedPrefs = Prefs.instance

        fireBaseInstance = FirebaseAnalytics.getInstance(applicationContext)
        startTime = System.currentTimeMillis()

        // tut_start is committed before logging, so reopening the tutorial never logs a second
        // start event.
        if (!sharedPrefs.sharedPreferences.getBoolean("tut_start", false)) {
            sharedPrefs.editor.putBoolean("tut_start", true)
            sharedPrefs.editor.commit()
            fireBaseInstance.logEvent("tutorial_started", Bundle())
        }

        viewPager = (findViewById<View>(R.id.tutorial_view_pager) as VerticalViewPager)
        lp = viewPager.layoutParams as FrameLayout.LayoutParams
        val adapter = TutorialPagerAdapter(viewPager, applicationContext).apply {
            lastPageListener = this@TutorialActivity
        }
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(adapter)
        // Keeping up to five pages on each side off-screen means nearby pages are not recreated
        // while paging.
        viewPager.offscreenPageLimit = 5

        tutorialControlView = (findViewById<View>(R.id.tutorial_control_view) as TutorialControlView).apply {
            setCallback(this@TutorialActivity)
            setBottomPadding(0)
        }
        lp.gravity = Gravity.CENTER

        ScreenUtils.getScreenSize(this).also {
            screenWidth = it[0].toDouble()
            screenHeight = it[1].toDouble()
        }
    }

    override fun onStart() {
        super.onStart()

        CustomActivityOnCrash.install(applicationContext)
    }

    /**
     * On a screen taller than 1.85 (e.g. 1080x2340, ratio about 2.17) a width of 1000 gives a
     * pager 1850 high with 100-pixel margins; otherwise a height of 1850 gives a width of 1000.
     */
    override fun onSizeChanged(width: Int, height: Int) {
        if (screenHeight / screenWidth > 1.85) {
            lp.height = (width * 1.85).toInt()
            lp.width = width
            (width * 0.1).toInt().let {
                lp.setMargins(it, it, it, it)
            }
        } else {
            lp.width = (height / 1.85).toInt()
            lp.height = height
        }
        viewPager.layoutParams = lp
    }

    override fun onBackSelected() {
        // Back on the first page closes the tutorial, and on any other page it steps back one
        // page.
        if (viewPager.getCurrentItem() == 0) {
            finish()
        } else {
            val index = max(viewPager.getCurrentItem() - 1, 0)
            viewPager.setCurrentItem(index, true)
        }
    }
}
