/*
 * Robolectric tests of FgService, which loads the inbox in a WebView and forwards posts the user
 * shares into a direct thread, run against an in-process InstagramServer. setUp gives the server
 * two accounts and a thread between them, points Prefs at the app's preferences and logs in. start
 * creates and starts the service, binds a proxy PlaybackListener that records callback names, and
 * runs one connectivity poll. Page traffic is faked through the WebBridge interface on the
 * processor's WebView, and connectivity through Endpoints.connectivity and poll. Because uploads
 * run off the main thread, waitFor drains the main looper until a condition holds.
 */
package galtetix.ig.service

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Binder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import app.api.ApiClient
import app.carousel.LoginAnimationView.ServiceState
import app.instagram.endpoints.Endpoints
import app.log.Prefs
import app.media2.InternetAvailability
import app.media2.WebBridge
import app.playback.CustomBinder
import app.playback.PlaybackListener
import app.processor.Processor
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import galtetix.ig.activities.AuthenticationActivity
import galtetix.ig.views.UpProcessingView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import standin.InstagramServer
import java.lang.reflect.Proxy
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class FgServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each request it receives is appended to requests; the tests search that list by substring
     * and by position to check which calls were made and in what order.
     */
    private val server = InstagramServer()
    private lateinit var thread: String
    private var service: FgService? = null
    private val calls: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * A dynamic proxy: any PlaybackListener call appends the method's name to calls and returns
     * null, so tests can check for onReady, onError or onLoggedOut by name.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlaybackListener::class.java)) { _, m, _ -> calls.add(m.name); null } as PlaybackListener
    /**
     * Recomputed on each read, so it lists every event logged since setUp cleared the list.
     */
    private val events get() = FirebaseAnalytics.getInstance(app).events.map { it.name }

    @Before
    fun setUp() {
        server.start()
        server.addAccount("me", "pw", "Me").avatar = byteArrayOf(1)
        server.addAccount("friend", "pw", "Friend").avatar = byteArrayOf(2)
        thread = server.addThread("me", "friend")
        Prefs.instance = Prefs().apply { sharedPreferences = app.getSharedPreferences("Galtetix-69", 0); editor = sharedPreferences.edit() }
        ApiClient.factory.init(app)
        // Logs in as me; the service later puts this session into the WebView's cookies, and
        // endSessions revokes it.
        ApiClient.factory.getInstance().run { updateSession("Galtetix-69", ""); accountApi.login("me", "pw") }
        // Overlay permission is granted by default; denyOverlay withdraws it.
        ShadowSettings.setCanDrawOverlays(true)
        FirebaseAnalytics.getInstance(app).events.clear()
    }

    @After
    fun tearDown() {
        // The looper is drained after close, so the tasks that close posted run while the server
        // is still up.
        service?.close()
        idle()
        // InternetAvailability is reached through its type rather than an instance, so its loop
        // and listeners would outlive the test unless stopped and cleared here.
        InternetAvailability.stop()
        InternetAvailability.listeners.clear()
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: () -> Boolean) {
        // The deadline uses the wall clock, since the awaited work runs on other threads rather
        // than on the looper's clock.
        val end = System.currentTimeMillis() + 20000
        while (!what()) {
            // Fails with IllegalStateException("timed out") once 20 seconds pass without the
            // condition holding.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass runs the main-looper tasks posted so far, then sleeps 20 ms so that
            // background threads can move on.
            idle()
            Thread.sleep(20)
        }
    }

    /** One connectivity check handed to the listeners, as InternetAvailability's 5-second loop does. */
    private fun poll() = InternetAvailability.isInternetAvailable().let { up ->
        InternetAvailability.listeners.toList().forEach { if (up) it.onAvailable() else it.onUnavailable() }
    }

    /** Starts the service with its start intent, as the main screen (or the boot path) does, and binds to it. */
    private fun start(startUp: Boolean = false): FgService {
        // isStartUp false is the app's own start; startCommand(0, 1) delivers the intent with no
        // flags and start id 1.
        val svc = Robolectric.buildService(FgService::class.java, Intent().putExtra("isStartUp", startUp)).create().startCommand(0, 1).get()
        service = svc
        (svc.onBind(Intent()) as CustomBinder).serviceApi.setCallback(listener)
        poll() // the poller's first check, made here so that it has happened when start returns
        idle()
        return svc
    }

    /**
     * Reads a private FgService field by reflection; the cast is unchecked, so a wrong type only
     * surfaces where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> FgService.field(name: String) = FgService::class.java.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }
    /**
     * Throws NullPointerException while webLoader is null; bootStartChecksTheSessionFirst reads
     * the field directly where it may be null.
     */
    private val FgService.processor get() = field<Processor?>("webLoader")!!
    private val FgService.overlay get() = field<UpProcessingView>("upProcessingView")
    /**
     * Delivers text as though the inbox page's script had called WebBridge.onMessage, the bridge
     * the service wires up after onPageFinished.
     */
    private fun FgService.page(text: String) = (shadowOf(processor.webView).getJavascriptInterface("WebBridge") as WebBridge).onMessage(text)
    /**
     * The server records a share of the post with this code, made by the given user in the thread,
     * and the sync frame describing it goes through the page bridge.
     */
    private fun FgService.share(code: String, by: String = "me") = page(server.syncFrame(thread, server.share(thread, by, code)))
    /**
     * Notification 1467 is the foreground one, and the logged-out notice uses id 1; the result is
     * null when no notification has that id.
     */
    private fun title(id: Int = 1467) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)
    private fun text() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1467).extras.getString(Notification.EXTRA_TEXT)
    /**
     * Waits until the title is anything but the no-Internet one, including when there is no
     * notification.
     */
    private fun online() = waitFor { title() != "GalteTix is paused. No Internet" }
    /**
     * Sends only a down event at the centre of the rect, then drains the looper so the view's
     * reaction runs.
     */
    private fun View.tap(r: RectF) { dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0)); idle() }
    /** Draws a frame, lets the 500 ms animation run, draws the next one (the views time their animations by the clock). */
    private fun View.frames() = repeat(2) { if (it > 0) Thread.sleep(550); draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))); idle() }
    /**
     * Withdraws the permission through both Settings.canDrawOverlays and the SYSTEM_ALERT_WINDOW
     * app-op for the calling uid.
     */
    private fun denyOverlay() {
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), app.packageName, AppOpsManager.MODE_ERRORED)
    }
    /**
     * Selects media items in the thread by media type; in these tests photos arrive as type 1 and
     * videos as type 2.
     */
    private fun sent(type: Int) = server.items(thread).filter { it.type == "media" && it.media!!.type == type }
    /**
     * The picker is attached after the share is processed, so this waits before tests read its
     * cells or answer it.
     */
    private fun picker(svc: FgService) = svc.carouselPickerView.also { p -> waitFor { p.isAttachedToWindow } }
    /**
     * The three items, in order, are: index 0 a photo of byte 5, index 1 a video of byte 6, index
     * 2 a photo of byte 8. So picking 1 and 2 uploads bytes 6 and 8.
     */
    private fun carousel() = server.addPost("Carousel", "friend", null, InstagramServer.photo(byteArrayOf(5)),
        InstagramServer.video(byteArrayOf(6), byteArrayOf(7), 8.5), InstagramServer.photo(byteArrayOf(8)))

    @Test
    fun startFromTheAppRunsInTheForegroundAndWatchesTheInbox() {
        val svc = start()
        assertEquals(1467, shadowOf(svc).lastForegroundNotificationId)
        // The service is still starting, because the page has not finished and no subscription
        // response has come.
        assertEquals(ServiceState.SERVICE_STARTING, svc.getServiceState())
        assertTrue("screen_view" in events)
        val web = shadowOf(svc.processor.webView)
        assertEquals(server.base + "/direct/inbox/", web.lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(server.base).contains("sessionid="))
        // Plays the page-finished callback by hand; the service answers by evaluating script that
        // routes page messages to WebBridge.onMessage.
        web.webViewClient.onPageFinished(svc.processor.webView, server.base + "/direct/inbox/")
        assertTrue(web.lastEvaluatedJavascript.contains("WebBridge.onMessage"))
        // A response carrying only an error type comes first; the service still reaches
        // SERVICE_STARTED from the successful one that follows.
        svc.page("/ig_sub_iris_response {\"error_type\":\"no succeeded object\"}")
        svc.page(IRIS_OK)
        waitFor { svc.getServiceState() == ServiceState.SERVICE_STARTED && title() == "GalteTix is running" }
        assertTrue("onReady" in calls)
        waitFor { "GET /api/v1/zr/token/result/" in server.requests }
    }

    @Test
    fun bootStartsTheServiceOnlyWhenBootStartIsOnAndLoggedIn() {
        // Each call clears the recorded starts, sends BOOT_COMPLETED straight to BootUpReceiver
        // and returns the service it started, or null when none was started.
        fun boot(): Intent? {
            shadowOf(app).clearStartedServices()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootUpReceiver::class.java))
            idle()
            return shadowOf(app).nextStartedService
        }
        // With the preferences as setUp leaves them, the boot path starts FgService with isStartUp
        // true and also binds to it once.
        val started = boot()!!
        assertEquals(FgService::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("isStartUp", false))
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        Prefs.instance.editor.putBoolean("boot_start", false).commit()
        assertNull(boot())
        Prefs.instance.editor.putBoolean("boot_start", true).commit()
        Prefs.instance.setLoggedIn(false)
        assertNull(boot())
    }

    @Test
    fun bootStartChecksTheSessionFirst() {
        val live = start(startUp = true)
        // With a live session, the boot start goes on to create the processor, wire it to the
        // overlay and load the inbox.
        waitFor { live.field<Processor?>("webLoader")?.callback === live.overlay }
        assertEquals(server.base + "/direct/inbox/", shadowOf(live.processor.webView).lastLoadedUrl)
        live.close()
        // With the sessions revoked, a second boot start logs the user out, posts notification 1,
        // creates no processor and leaves the foreground.
        server.endSessions()
        val dead = start(startUp = true)
        waitFor { title(1) == "You have been logged out!" }
        assertFalse(Prefs.instance.isLoggedIn())
        assertNull(dead.field<Processor?>("webLoader"))
        assertTrue(shadowOf(dead).isForegroundStopped)
    }

    @Test
    fun forwardsASharedPhotoIntoItsThread() {
        val photo = byteArrayOf(3, 3, 3)
        val pk = server.addPost("Photo", "friend", "a caption", InstagramServer.photo(photo))
        val svc = start()
        online()
        svc.share("Photo")
        waitFor { sent(1).isNotEmpty() && svc.overlay.finished }
        assertArrayEquals(photo, sent(1)[0].media!!.bytes)
        // This takes the index of the first request matching each step, and the indices must
        // ascend, for example [2, 5, 6, 9].
        val order = listOf("/media/$pk/info/", "GET /media/Photo_0", "rupload_igphoto", "configure_photo").map { k -> server.requests.indexOfFirst { k in it } }
        assertEquals(order.sorted(), order)
        // A missing step gives -1, which sorts to the front and could pass the order check, as
        // [-1, 5, 6, 9] would, so it is ruled out here.
        assertFalse(-1 in order)
        assertEquals("100%", svc.overlay.percentText)
        assertEquals(listOf("image_shared", "post_shared"), events.filter { it.endsWith("_shared") })
    }

    @Test
    fun forwardsASharedVideoIntoItsThread() {
        server.addPost("Video", "friend", null, InstagramServer.video(byteArrayOf(4, 4), byteArrayOf(9), 12.5))
        val svc = start()
        online()
        svc.share("Video")
        waitFor { sent(2).isNotEmpty() }
        assertArrayEquals(byteArrayOf(4, 4), sent(2)[0].media!!.bytes)
        assertTrue(listOf("rupload_igvideo", "upload_finish", "configure_video").all { k -> server.requests.any { k in it } })
        assertEquals(listOf("video_shared", "post_shared"), events.filter { it.endsWith("_shared") })
    }

    @Test
    fun forwardsTheCarouselItemsChosenInThePickerAndNoneOnCancel() {
        carousel()
        val svc = start()
        online()
        svc.share("Carousel")
        val picker = picker(svc)
        assertEquals(3, picker.itemCount)
        assertEquals(picker.cellRects[0][1].top, picker.cellRects[0][0].top) // the first cell stays in its row
        // Picks the video and the last photo, leaving out the first photo, as the byte checks
        // below confirm.
        picker.listener.onResult(intArrayOf(1, 2))
        waitFor { sent(1).size == 1 && sent(2).size == 1 && svc.overlay.finished }
        assertFalse(picker.isAttachedToWindow)
        assertArrayEquals(byteArrayOf(8), sent(1)[0].media!!.bytes)
        assertArrayEquals(byteArrayOf(6), sent(2)[0].media!!.bytes)
        assertTrue("carousel_shared" in events)
        server.requests.clear()
        svc.share("Carousel")
        // An empty choice uploads nothing, and the overlay still finishes.
        picker(svc).listener.onResult(intArrayOf())
        waitFor { svc.overlay.finished }
        assertFalse(server.requests.any { "rupload" in it })
    }

    @Test
    fun deletesTheSharedItemAfterForwardingWhenSet() {
        Prefs.instance.editor.putBoolean("delete_post_after_forward", true).commit()
        server.addPost("Photo", "friend", null, InstagramServer.photo(byteArrayOf(3)))
        val svc = start()
        online()
        svc.share("Photo")
        // With delete_post_after_forward set, the shared item is removed from the thread once its
        // photo is forwarded.
        waitFor { server.items(thread).none { it.type == "media_share" } && svc.overlay.finished }
        assertEquals(1, sent(1).size)
        // Each step's last occurrence is used, so the order checked is configure, then the thread
        // fetch, then the delete.
        val order = listOf("configure_photo", "GET /api/v1/direct_v2/threads/$thread/", "/delete/").map { k -> server.requests.indexOfLast { k in it } }
        assertEquals(order.sorted(), order)
        assertEquals("100%", svc.overlay.percentText)
    }

    @Test
    fun theOverlaysXCancelsTheRunningForward() {
        carousel()
        val svc = start()
        online()
        svc.share("Carousel")
        val picker = picker(svc)
        val overlay = svc.overlay.apply { waitFor { isAttachedToWindow } }
        overlay.controlCallback.onCloseSelected() // the X's touch handler: its bounds come from text metrics, which legacy graphics leave empty
        // Cancelling vibrates for the processor's cancel length and empties its queue.
        assertEquals(svc.processor.cancelVibrationMillis, shadowOf(svc.processor.vibrator).milliseconds)
        assertTrue(svc.processor.queue.isEmpty())
        // A choice made after the cancel uploads and configures nothing.
        picker.listener.onResult(intArrayOf(0))
        waitFor { overlay.finished }
        assertFalse(server.requests.any { "rupload" in it || "configure" in it })
    }

    @Test
    fun quickSettingsFromTheNotification() {
        val svc = start()
        online()
        svc.page(IRIS_OK)
        val qs = svc.quickSettingsView
        fun open() {
            // Tapping the notification sends its content intent, which opens the quick settings
            // overlay.
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1467).contentIntent.send()
            idle()
            assertTrue(qs.isAttachedToWindow)
        }
        open()
        qs.tap(qs.pauseRect)
        assertEquals("GalteTix is paused", title())
        assertTrue(svc.processor.stopped)
        qs.frames()
        qs.tap(qs.pauseRect)
        assertEquals("GalteTix is running", title())
        assertFalse(svc.processor.stopped)
        qs.tap(qs.doneRect)
        qs.frames()
        assertFalse(qs.isAttachedToWindow)
        open()
        // Reopening shows the view unpaused, since the earlier pause was undone.
        assertFalse(qs.paused)
        qs.tap(qs.playRect)
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        waitFor { !qs.isAttachedToWindow }
        open()
        // Stop first shows the stopping title; the service reaches SERVICE_STOPPED and stops
        // itself only after the animation frames.
        qs.tap(qs.stopRect)
        assertEquals("GalteTix is stopping", title())
        qs.frames()
        assertEquals(ServiceState.SERVICE_STOPPED, svc.getServiceState())
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertTrue(calls.containsAll(listOf("onStoppedFromQuickSettings", "onStopped")))
    }

    @Test
    fun logoutIsDetectedWhenTheRealtimeSubscriptionFails() {
        val svc = start()
        val web = shadowOf(svc.processor.webView)
        val client = web.webViewClient
        // While the session is alive, a failed subscription makes the service install a new
        // WebViewClient, and the user stays logged in.
        svc.page(IRIS_FAILED)
        waitFor { web.webViewClient !== client }
        assertTrue(Prefs.instance.isLoggedIn())
        server.endSessions()
        // The same failure after endSessions ends in logout, logged as logout_unknown.
        svc.page(IRIS_FAILED)
        waitFor { title(1) == "You have been logged out!" }
        assertFalse(Prefs.instance.isLoggedIn())
        assertTrue("logout_unknown" in events)
        assertTrue("onLoggedOut" in calls)
    }

    @Test
    fun networkLossPausesAndItsReturnResumesAndReloads() {
        val svc = start()
        svc.page(IRIS_OK)
        waitFor { title() == "GalteTix is running" }
        val web = shadowOf(svc.processor.webView)
        val client = web.webViewClient
        // The request proxy answers true to every call, so isForMainFrame reads true; error code
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onReceivedError(svc.processor.webView, Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)) { _, _, _ -> true } as WebResourceRequest, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertTrue("onError" in calls)
        // Pointing the connectivity check at /down makes the next poll report no Internet.
        Endpoints.connectivity = server.base + "/down"
        poll()
        waitFor { title() == "GalteTix is paused. No Internet" }
        assertTrue(svc.processor.stopped)
        assertFalse(svc.quickSettingsView.online)
        // Back at /generate_204, the poll reports the network up, and the service resumes and
        // reloads with a new WebViewClient.
        Endpoints.connectivity = server.base + "/generate_204"
        poll()
        waitFor { title() == "GalteTix is running" && web.webViewClient !== client }
        assertFalse(svc.processor.stopped)
        // A pause the user made before the network went keeps when it returns.
        svc.onPauseToggled()
        Endpoints.connectivity = server.base + "/down"
        poll()
        Endpoints.connectivity = server.base + "/generate_204"
        poll()
        assertEquals("GalteTix is paused", title())
        assertTrue(svc.processor.stopped)
    }

    @Test
    fun missingOverlayPermissionIsShownAndTheTapDismisses() {
        val svc = start()
        online()
        // The permission title appears after the second onAvailable, with the looper drained
        // between the two calls.
        denyOverlay()
        svc.onAvailable()
        idle()
        svc.onAvailable()
        assertEquals("Please grant overlay permission to continue.", title())
        // While permission is missing, tapping the notification leaves quick settings closed.
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1467).contentIntent.send()
        idle()
        assertFalse(svc.quickSettingsView.isAttachedToWindow)
    }

    @Test
    fun theOverlayShowsAnAdBannerWhenProcessingStarts() {
        val svc = start()
        val picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Starting processing shows the overlay inside a FrameLayout that also holds one AdView.
        svc.overlay.setImages(picture, listOf(picture))
        idle()
        val layout = svc.overlay.parent as FrameLayout
        assertTrue(layout.isAttachedToWindow)
        val ad = (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<AdView>().single()
        val params = ad.layoutParams as FrameLayout.LayoutParams
        val width = app.resources.displayMetrics.widthPixels
        assertEquals(width, params.width)
        // This is a 320 x 50 banner scaled to the screen width: a 1080 px screen gives 1080 * 50 /
        // 320 = 168, because integer division drops the .75.
        assertEquals(width * 50 / 320, params.height)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, params.gravity)
        assertTrue(ad.adUnitId.isNotEmpty())
        // The AdView posts its onAdLoaded call, and the idle above runs it; this line shows that
        // the banner's listener ran.
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg == "onAdLoaded: " })
    }

    @Test
    fun eachFailedForwardShowsItsErrorBeforeTheOverlayClears() {
        val svc = start()
        val picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        repeat(2) {
            svc.overlay.setImages(picture, listOf(picture))
            idle()
            // After an error, the overlay shows FAILED with the message, still unfinished after
            // one frame step, and clears about a second later; the loop checks that a second
            // forward behaves the same.
            svc.overlay.onProcessingError("500")
            svc.overlay.frames()
            assertEquals("FAILED: 500" to false, svc.overlay.percentText to svc.overlay.finished)
            Thread.sleep(1000)
            svc.overlay.frames()
            assertTrue(svc.overlay.finished)
        }
    }

    @Test
    fun notificationTextsFollowTheStatePrecedence() {
        val svc = start()
        online()
        // Removed from the connectivity listeners, so only the calls below set the state.
        InternetAvailability.listeners.remove(svc)
        assertEquals("GalteTix is starting" to "Please wait...", title() to text())
        // Each call below replaces the title, in this order: running, stopping, paused, permission
        // missing, connection failed, no Internet, logged out.
        svc.onWebLoadComplete()
        assertEquals("GalteTix is running" to "Tap to access Quick Settings", title() to text())
        svc.onStopSelected()
        assertEquals("GalteTix is stopping", title())
        svc.onPauseToggled()
        assertEquals("GalteTix is paused", title())
        denyOverlay()
        svc.onAvailable()
        idle()
        svc.onAvailable()
        assertEquals("Please grant overlay permission to continue.", title())
        svc.onConnectionFailed()
        assertEquals("Failed to connect to Instagram.", title())
        svc.onUnavailable()
        assertEquals("GalteTix is paused. No Internet", title())
        svc.loggedOut()
        assertEquals("You have been logged out!", title())
    }

    @Test
    fun onlyTheUsersOwnSharesAreForwardedAndNotWhilePaused() {
        val pk = server.addPost("Photo", "friend", null, InstagramServer.photo(byteArrayOf(3)))
        val svc = start()
        online()
        // A share by the friend, the user's own share rewritten to a text item, and a share made
        // while paused are all passed in before the one that counts.
        svc.share("Photo", by = "friend")
        svc.page(server.syncFrame(thread, server.share(thread, "me", "Photo")).replace("media_share", "text"))
        svc.onPauseToggled()
        svc.share("Photo")
        svc.onPauseToggled()
        // A patch frame with one replace and one remove comes in between; the share after it is
        // still forwarded.
        svc.page("/ig_message_sync {\"event\": \"patch\", \"seq_id\": 1, \"data\": [{\"op\": \"replace\", \"path\": " +
            "\"/direct_v2/inbox/unseen_count\", \"value\": \"1\"}, {\"op\": \"remove\", \"path\": \"/direct_v2/inbox/x\"}]}")
        svc.share("Photo")
        waitFor { sent(1).isNotEmpty() }
        // Exactly one media info fetch shows that only the last share was processed.
        assertEquals(1, server.requests.count { it.endsWith("/media/$pk/info/") })
    }

    companion object {
        /**
         * A successful subscription response; "true" appears only at succeeded, so IRIS_FAILED
         * differs from it only in that flag.
         */
        const val IRIS_OK = "/ig_sub_iris_response {\"succeeded\":true,\"seq_id\":7,\"error_type\":null,\"error_message\":null,\"subscribed_at_ms\":1,\"latest_seq_id\":7}"
        val IRIS_FAILED = IRIS_OK.replace("true", "false")
    }
}
