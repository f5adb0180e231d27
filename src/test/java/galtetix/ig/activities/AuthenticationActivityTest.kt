/*
 * Drives AuthenticationActivity under Robolectric against a local InstagramServer with three
 * accounts: ann logs in with a password alone, tom also needs a two-factor code, and cat must pass
 * a challenge. Each test launches the screen, then types into its single input and clicks its
 * button through enter. Between steps it drains the main looper with idle, or polls with until
 * while replies come back from other threads. setUp must start the server and create the real
 * FgService before any launch, because that service's binder is what a bindService call receives.
 * tearDown ends the service, the connectivity poller and the server.
 */
package galtetix.ig.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.api.ApiClient
import app.callback.LayoutMetrics
import app.carousel.LoginAnimationView.ServiceState
import app.log.Prefs
import app.media2.InternetAvailability
import galtetix.ig.R
import galtetix.ig.service.FgService
import galtetix.ig.views.SettingsViewTwo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import standin.InstagramServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AuthenticationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences file that loggedInBefore hands to Prefs; the assertions read the login state
     * straight from it.
     */
    private val prefs = app.getSharedPreferences("Galtetix-69", Context.MODE_PRIVATE)
    private val server = InstagramServer()
    private val ann = server.addAccount("ann", "secret", "Ann")
    /**
     * Only this code finishes tom's two-factor step; a wrong one such as 000000 leaves the screen
     * reporting 400.
     */
    private val tom = server.addAccount("tom", "secret", "Tom").apply { twoFactorCode = "111111" }
    /**
     * cat's password login leads to a challenge, and this is the code that must then be entered.
     */
    private val cat = server.addAccount("cat", "secret", "Cat").apply { challengeCode = "222222" }
    /**
     * lateinit because the controller is built in setUp, after the fields are set but before each
     * test body runs.
     */
    private lateinit var service: ServiceController<FgService>

    @Before
    fun setUp() {
        // Started first so the accounts above can be reached before any screen or login call sends
        // a request.
        server.start()
        // Robolectric hands a bound client the binder the test names; here the real service's.
        service = Robolectric.buildService(FgService::class.java).create()
        // The service is only created, not started; tests that need it running call startCommand
        // themselves, and that is what moves it to SERVICE_STARTING.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FgService::class.java), service.get().onBind(null))
    }

    /** The service's ticker and the connectivity poller are process-wide: end them for the next test. */
    @After
    fun tearDown() {
        service.get().close()
        InternetAvailability.stop()
        // Clearing the listeners as well as stopping the poller keeps a listener registered during
        // this test from being called in the next one.
        InternetAvailability.listeners.clear()
        server.stop()
    }

    /**
     * Runs the tasks already due on the main looper without advancing its clock, which is why some
     * tests call idleFor for delayed steps.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks the condition every 20 ms for up to 15 s, idling the main looper between checks so
     * results posted back from background threads get delivered; fails with "timed out" otherwise.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * setup drives the activity through create, start, resume and visible; the extra idle runs
     * whatever it posted during those steps.
     */
    private fun launch() = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get().also { idle() }

    /**
     * Every login step uses the same EditText and Button, so a step is: replace the text, click,
     * drain the looper. Network replies may come later, hence the until calls after some steps.
     */
    private fun AuthenticationActivity.enter(text: String) {
        findViewById<EditText>(R.id.auth_input)!!.setText(text)
        findViewById<Button>(R.id.auth_button)!!.performClick()
        idle()
    }

    private val AuthenticationActivity.message get() = findViewById<TextView>(R.id.auth_message)!!.text.toString()
    private val AuthenticationActivity.button get() = findViewById<Button>(R.id.auth_button)!!

    /** A login from an earlier run: the session and flags the app keeps. */
    private fun loggedInBefore() {
        // Backs Prefs with the test's preferences file, so the session that the login below saves
        // lands in prefs.
        Prefs.instance = Prefs().apply { sharedPreferences = prefs; editor = prefs.edit() }
        ApiClient.factory.init(app)
        // Logs ann in through the API directly, so the screen launches with a login already
        // stored.
        ApiClient.factory.getInstance().run { updateSession("Galtetix-69", ""); accountApi.login("ann", "secret") }
    }

    /** The FgService intents bound or started (Robolectric lists a binding as a start too). */
    private fun services() = shadowOf(app).allStartedServices.map { it.component!!.className }
    private val fgService = FgService::class.java.name

    /** Logged in: the service was bound and started; its start command puts the screen on "starting". */
    private fun assertLoggedIn(activity: AuthenticationActivity, pk: String) {
        // Two entries mean one bind plus one start, as the note on services explains; polled
        // because the login finishes off the main thread.
        until { services().size == 2 }
        assertEquals(listOf(fgService, fgService), services())
        assertTrue(shadowOf(app).boundServiceConnections.contains(activity))
        assertTrue(prefs.getBoolean("logged_in", false))
        assertEquals(pk, prefs.getString("ds_user_id", ""))
        // The stored session must contain a sessionid; the whole preference map is the failure
        // message, so a miss shows what was stored.
        assertTrue(prefs.all.toString(), prefs.getString("mrpoopybutthole", "")!!.contains("sessionid"))
        // Robolectric records a started service intent without delivering it, so the test calls
        // onStartCommand by hand (flags 0, start id 1) and then checks that the screen followed
        // the service's state.
        service.startCommand(0, 1)
        assertEquals(ServiceState.SERVICE_STARTING, service.get().getServiceState())
        assertEquals("GalteTix is starting…", activity.message)
        assertEquals("Stop", activity.button.text)
    }

    /**
     * Only ACTION_DOWN is sent, so SettingsViewTwo has to act on the press alone.
     */
    private fun tap(view: SettingsViewTwo, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        idle()
    }

    /** Opens the settings panel, then taps the named item. */
    private fun tapSetting(activity: AuthenticationActivity, title: String) {
        val view = activity.findViewById<SettingsViewTwo>(R.id.settings_view)!!
        // The first tap, on the panel button, opens the item list; item bounds are read only after
        // showingItems is true.
        tap(view, view.buttonRect.centerX(), view.buttonRect.centerY())
        assertTrue(view.showingItems)
        val bounds = view.items.first { it.title == title }.bounds
        tap(view, bounds.exactCenterX(), bounds.exactCenterY())
    }

    @Test
    fun opensWithTheLoginFormAndPreparesTheIntro() {
        val activity = launch()
        val view = AuthenticationActivity.getMovingGradient(activity)
        assertTrue(view.introRunning)
        assertEquals("Log in with your Instagram account.", activity.message)
        // Advances the main-looper clock by two seconds so the delayed intro steps run, then polls
        // until the sync animation is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        until { view.syncRunning }
        // The circle bitmap is a quarter of the view's height wide; for example, a view 2000 px
        // tall gives 500. The overlay starts fully transparent.
        assertEquals(view.viewHeight / 4, view.circleBitmap.width)
        assertEquals(0, view.overlayPaint.alpha)
        assertFalse(view.syncFailed || view.wanderEnabled)
        // The input feeds the view.
        val input = activity.findViewById<EditText>(R.id.auth_input)!!
        // The field needs both focus and non-empty text for the view to report focused, animating
        // and not empty at the same time.
        input.requestFocus()
        input.setText("a")
        assertTrue(view.focused && view.animatingStatus && !view.inputEmpty)
        assertEquals("a", view.enteredText)
    }

    @Test
    fun passwordLoginStartsAndBindsTheService() {
        val activity = launch()
        activity.enter("ann")
        assertEquals("Password for ann", activity.message)
        activity.enter("secret")
        assertLoggedIn(activity, ann.pk)
        // The server logs each request as "METHOD path"; this confirms that the password step
        // reached the login endpoint.
        assertTrue(server.requests.contains("POST /api/v1/accounts/login/"))
        // Acts as the service finishing its web load; the screen then shows running and the
        // gradient starts wandering.
        service.get().onWebLoadComplete()
        idle()
        assertEquals("GalteTix is running.", activity.message)
        assertTrue(activity.getMovingGradient().wanderEnabled)
    }

    @Test
    fun loginFromTheShareScreenHandsTheSharedTextBack() {
        // A share intent shaped as Android delivers one; the login must end by passing this text
        // on unchanged.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.instagram.com/p/X/")
        val activity = Robolectric.buildActivity(AuthenticationActivity::class.java, share).setup().get()
        activity.enter("ann")
        activity.enter("secret")
        // Waits for finish rather than for the service: after a login started from a share, the
        // activity starts LinkHandlerActivity and closes.
        until { activity.isFinishing }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LinkHandlerActivity::class.java.name, next.component!!.className)
        assertEquals("https://www.instagram.com/p/X/", next.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun loginFailuresShowTheirMessageAndStartNothing() {
        val activity = launch()
        val input = activity.findViewById<EditText>(R.id.auth_input)!!
        activity.enter("nobody")
        activity.enter("secret")
        // The unknown user is reported only after a password is entered, and the input is then
        // cleared back to the username hint.
        until { activity.message == "No such user. The username you entered doesn't appear to belong to an account." }
        // Back on the username step, so the username can be corrected; a wrong password stays on its step.
        assertEquals("Username" to "", input.hint to input.text.toString())
        activity.enter("ann")
        activity.enter("wrong")
        until { activity.message == "Wrong password. The password you entered is incorrect." }
        assertEquals("Password", input.hint)
        // With the server down, the next password attempt cannot connect, which gives the third of
        // the error messages checked here.
        server.stop()
        activity.enter("secret")
        until { activity.message == "Could not reach Instagram. Check your connection." }
        assertFalse(prefs.getBoolean("logged_in", false))
        // None of the failures may record a login, or start or bind FgService.
        assertTrue(services().isEmpty())
    }

    @Test
    fun twoFactorCodeCompletesTheLogin() {
        val activity = launch()
        activity.enter("tom")
        activity.enter("secret")
        until { activity.message == "Enter your two-factor code." }
        // A wrong code keeps the two-factor step and shows the HTTP status; only then is the right
        // code entered.
        activity.enter("000000")
        until { activity.message == "That did not work (400). Try again." }
        assertFalse(prefs.getBoolean("logged_in", false))
        activity.enter("111111")
        assertLoggedIn(activity, tom.pk)
    }

    @Test
    fun challengeSendsACodeByEmailThenLogsIn() {
        val activity = launch()
        activity.enter("cat")
        activity.enter("secret")
        until { activity.message == "Confirm it's you: where should the code go?" }
        // Clicking without typing accepts the offered destination, and the next message says the
        // code went by email.
        activity.button.performClick()
        until { activity.message == "Enter the code sent to your email." }
        activity.enter("222222")
        assertLoggedIn(activity, cat.pk)
    }

    @Test
    fun loggedInAtStartBindsAndStartsTheStoppedService() {
        loggedInBefore()
        val activity = launch()
        // With a stored login, launching the screen is enough to bind and start the service.
        until { services().size == 2 }
        assertTrue(shadowOf(app).boundServiceConnections.contains(activity))
        assertEquals("GalteTix is starting…", activity.message)
    }

    @Test
    fun stopAndStartTheRunningServiceFromTheScreen() {
        loggedInBefore()
        // Starts the service before the screen exists, so the screen finds it already running.
        service.startCommand(0, 1)
        assertEquals(ServiceState.SERVICE_STARTING, service.get().getServiceState())
        val activity = launch()
        // Already running: bound and shown, not started twice.
        assertEquals("GalteTix is starting…", activity.message)
        // The single entry is the bind; a start would make it two.
        assertEquals(listOf(fgService), services())
        // The button reads Stop while the service runs; clicking it stops the service, and after
        // idle the screen offers Start.
        activity.button.performClick()
        idle()
        assertEquals(ServiceState.SERVICE_STOPPED, service.get().getServiceState())
        assertEquals("GalteTix is stopped.", activity.message)
        assertEquals("Start", activity.button.text)
        activity.button.performClick()
        // Clicking Start issues a new start next to the earlier bind. No idle is needed because
        // startService is recorded at once.
        assertEquals(listOf(fgService, fgService), services())
    }

    @Test
    fun serviceFailureAndLogoutShowOnTheScreen() {
        loggedInBefore()
        service.startCommand(0, 1)
        val activity = launch()
        // The failure reason is shown after a fixed prefix, and it marks the gradient as failed.
        service.get().onWebLoadFailed("timeout")
        idle()
        assertEquals("GalteTix could not connect: timeout", activity.message)
        assertTrue(activity.getMovingGradient().syncFailed)
        // Logging out through the service clears logged_in; the default of true makes the check
        // fail if the key were simply missing.
        service.get().loggedOut()
        idle()
        assertEquals("You have been logged out. Log in again.", activity.message)
        assertFalse(prefs.getBoolean("logged_in", true))
    }

    @Test
    fun settingsSwitchWritesThePreferenceItsReaderUses() {
        val activity = launch()
        assertEquals(listOf("Start on boot", "Delete after forward", "Clear cache", "Tutorial"),
            activity.findViewById<SettingsViewTwo>(R.id.settings_view)!!.items.map { it.title })
        // getDownloadRatio follows the delete-after-forward preference: 45 while it is off, 40
        // once it is on.
        assertEquals(45.0, LayoutMetrics.getDownloadRatio(), 0.0)
        tapSetting(activity, "Delete after forward")
        assertTrue(prefs.getBoolean("delete_post_after_forward", false))
        assertEquals(40.0, LayoutMetrics.getDownloadRatio(), 0.0)
    }

    @Test
    fun clearCacheDeletesTheCacheAndToastsItsSize() {
        // 3072 bytes of cache, which the toast must report as 3 KB (3072 / 1024).
        val file = File(app.cacheDir, "session/image_0.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3072)) }
        val activity = launch()
        tapSetting(activity, "Clear cache")
        // The toast may come later than the tap, so the test polls for it.
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Cleared 3 KB of cache.", ShadowToast.getTextOfLatestToast())
        assertFalse(file.exists())
    }

    @Test
    fun tutorialItemOpensTheTutorial() {
        val activity = launch()
        tapSetting(activity, "Tutorial")
        // The tutorial start is delayed; 400 ms of looper time is enough for it to be issued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, intent.component!!.className)
        // The flags must be exactly these two and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, intent.flags)
    }
}
