/*
 * Drives LinkHandlerActivity as a share target against a local InstagramServer holding a photo
 * post, a video post and a two-item carousel by owner, plus a logged-in account, me. Each test
 * calls seed to fill and start the server, then start or cards to launch the screen with an
 * ACTION_SEND text. Every launched controller is kept, so waitFor can draw its window into an
 * offscreen bitmap, letting frame-driven animations advance, and tearDown can destroy it. tap
 * sends a down and up pair at window coordinates, and nextStarted polls for the next started
 * activity. Process-wide state is put back after each test.
 */
package galtetix.ig.activities

import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.MotionEvent
import api.model.Profile
import androidx.core.content.FileProvider
import app.api.ApiClient
import app.instagram.endpoints.Endpoints
import app.media2.InternetAvailability
import app.linkhandler.FetchPostMediaJob
import app.log.Prefs
import app.media2.ImageMedia
import app.media2.MediaKind
import app.media2.PostData
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.InstagramServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The link screen started as Android starts it (ACTION_SEND text/plain), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class LinkHandlerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = InstagramServer()
    /**
     * The activities started here, oldest first; waitFor draws all of them, and tearDown destroys
     * those still held.
     */
    private val controllers = ArrayList<ActivityController<LinkHandlerActivity>>()
    /**
     * Compressed JPEG bytes, compared byte for byte with what the screen saves or shares.
     */
    private val photo = jpeg(Color.RED)
    private val poster = jpeg(Color.GREEN)
    /**
     * Any bytes will do: the tests only check that the file is copied unchanged, never played.
     */
    private val mp4 = "not really an mp4 but its bytes".toByteArray()
    /**
     * The shared target every screen is drawn into; its pixels are never read.
     */
    private val frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
    /**
     * Captured at construction so tearDown can put back the handler that was in place before any
     * activity started.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Encodes a 40×30 bitmap of a single color as JPEG at quality 90; the 30 px height is what the
     * image cards later report.
     */
    private fun jpeg(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Accounts and posts are all added before start; a test that needs a post only later, such as
     * LATER1, adds it afterwards.
     */
    private fun seed(loggedIn: Boolean = true, avatar: ByteArray? = jpeg(Color.BLUE)) {
        server.addAccount("owner", "pw", "Owner").avatar = avatar
        server.addAccount("me", "pw", "Me")
        server.addPost("PHOTO1", "owner", "A red photo #one", InstagramServer.photo(photo))
        server.addPost("VIDEO1", "owner", "A video", InstagramServer.video(mp4, poster, 3.0))
        // A null caption: the screen then shows an empty description.
        server.addPost("CAROUSEL1", "owner", null, InstagramServer.photo(photo), InstagramServer.video(mp4, poster, 3.0))
        server.start()
        // Returning here skips the login, so the screen has no session to use.
        if (!loggedIn) return
        Prefs.instance = Prefs().apply { sharedPreferences = app.getSharedPreferences("Galtetix-69", Context.MODE_PRIVATE); editor = sharedPreferences.edit() }
        ApiClient.factory.init(app)
        ApiClient.factory.getInstance().updateSession("Galtetix-69", "")
        ApiClient.factory.getInstance().accountApi.login("me", "pw")
    }

    /**
     * A null text leaves EXTRA_TEXT absent; passing an intent lets a test launch with another
     * action.
     */
    private fun start(text: String?, intent: Intent = Intent(Intent.ACTION_SEND).setType("text/plain")): LinkHandlerActivity {
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        return Robolectric.buildActivity(LinkHandlerActivity::class.java, intent).also { controllers += it }.setup().get()
    }

    /** Starts the screen on a post and waits for its cards and for the action ring to have grown. */
    private fun cards(code: String) = start("https://www.instagram.com/p/$code/?igsh=abc").also { a ->
        waitFor { a.linkShareView!!.showCounters && a.linkShareView!!.descProgress >= 1 && a.mediaViewPager!!.alpha >= 1f }
    }

    /** Runs the main looper and draws the screens' frames (the host does not) until done. */
    /** One connectivity check handed to the listeners, as InternetAvailability's 5-second loop does. */
    private fun poll() = InternetAvailability.isInternetAvailable().let { up ->
        InternetAvailability.listeners.toList().forEach { if (up) it.onAvailable() else it.onUnavailable() }
    }

    /**
     * Unlike the auth test's until, this advances the main clock by 50 ms each round so delayed
     * animations move. It then draws only windows with nonzero width, since a view that has not
     * been laid out has nothing to draw.
     */
    private fun waitFor(seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            controllers.map { it.get().window.decorView }.filter { it.width > 0 }.forEach { it.draw(Canvas(frame)) }
            Thread.sleep(20)
        }
    }

    private fun tap(a: LinkHandlerActivity, x: Number, y: Number) {
        // Both events carry the same time, so the pair forms a tap with no press duration.
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x.toFloat(), y.toFloat(), 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) // so that the next tap is no double tap
    }

    private fun nextStarted(): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in started as
        // soon as it is found.
        waitFor { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /**
     * Throws if nothing was copied, which fails the test.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!

    /**
     * Reads through the content resolver, so it also checks that the provider behind the URI
     * serves the bytes.
     */
    private fun bytesOf(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @After
    fun tearDown() {
        // Each screen still held is taken down through pause, stop and destroy, in that lifecycle
        // order.
        controllers.forEach { it.pause().stop().destroy() }
        InternetAvailability.listeners.clear() // process-wide: the next test's poller calls only its own listeners
        server.stop()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler) // CustomActivityOnCrash's ends the JVM
        // FileProvider keeps the roots it found first, in the data directory of an earlier test.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @Test
    fun postLinkShowsItsCardsWithOwnerAndCaption() {
        seed()
        // Each code maps to the kinds of its items in order, with true for video; the carousel is
        // a photo and then a video.
        for ((code, kinds) in listOf("PHOTO1" to listOf(false), "VIDEO1" to listOf(true), "CAROUSEL1" to listOf(false, true))) {
            val a = cards(code)
            val view = a.linkShareView!!
            assertEquals(kinds.size, a.mediaViewPager!!.adapter!!.count)
            assertEquals(kinds.size, view.counterValue)
            assertEquals("owner", view.linkTitle)
            // CAROUSEL1 has no caption, so its description is empty.
            assertEquals(mapOf("PHOTO1" to "A red photo #one", "VIDEO1" to "A video", "CAROUSEL1" to "")[code], view.descriptionLayout.text.toString())
            assertEquals(1.0, view.targetScrollFraction, 0.0)
            kinds.forEachIndexed { i, video ->
                assertArrayEquals(if (video) mp4 else photo, a.sessionStorage!!.getSessionFile(i, video)!!.readBytes())
                // 30 is the JPEG's height: each card image is either the photo or the video's
                // poster, both 40×30.
                assertEquals(30, a.mediaAdapter!!.manipulatorViews[i].image.height)
                assertEquals(video, a.mediaAdapter!!.manipulatorViews[i].showPlay)
            }
            // Each post gets a fresh screen; removing the old controller keeps waitFor from
            // drawing a destroyed window.
            controllers.removeAt(0).pause().stop().destroy()
        }
    }

    @Test
    fun anOwnerPictureThatCannotBeHadStillShowsTheOwner() {
        // A null avatar means the server has no picture for owner.
        seed(avatar = null)
        assertEquals("owner", cards("PHOTO1").linkShareView!!.linkTitle)
    }

    @Test
    fun adBannerIsPlacedAndShrinksTheScreenToNineTenths() {
        seed()
        val a = cards("PHOTO1")
        // The pager is 40 percent of the screen height scaled by 0.9; for example, a 1920 px
        // screen gives 1920 × 0.4 × 0.9 = 691.2, truncated to 691.
        waitFor { a.heightScale == a.minScale && a.mediaViewPager!!.layoutParams.height == (a.screenHeight * 0.4 * 0.9).toInt() }
        // The parent layout must hold exactly one AdView child.
        val ad = (0 until a.parentLayout.childCount).map { a.parentLayout.getChildAt(it) }.single { it is AdView }
        // The banner ends at the bottom edge, and the share view keeps the upper nine tenths.
        assertEquals(a.screenHeight, ad.bottom)
        assertEquals((a.screenHeight * 0.9).toInt(), a.linkShareView!!.height)
    }

    /** Stand-in for Android's media provider, absent under Robolectric: keeps the inserted Downloads rows and their bytes. */
    class MediaStoreStandIn : ContentProvider() {
        /**
         * rows and files are filled in step: index i of each belongs to the same insert, and the
         * returned URI ends in i.
         */
        val rows = ArrayList<ContentValues>()
        val files = ArrayList<File>()
        /**
         * When set, every file is opened read-only whatever mode is asked for, so the screen's
         * write fails.
         */
        var readOnly = false
        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Stores relative_path with exactly one trailing slash so that lookups compare equal
            // whichever form the caller used; both Download/a and Download/a/ become Download/a/.
            rows += ContentValues(values).apply { put("relative_path", getAsString("relative_path").trimEnd('/') + "/") }
            files += File.createTempFile("download", null)
            return ContentUris.withAppendedId(uri, rows.size - 1L)
        }
        /**
         * Answers only a lookup by folder: args[0] must be the relative path, and each matching
         * row yields its display name. The selection text itself is ignored.
         */
        override fun query(uri: Uri, p: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf("_display_name")).apply { rows.filter { it.getAsString("relative_path") == args!![0] }.forEach { addRow(arrayOf(it.getAsString("_display_name"))) } }
        /**
         * The row id at the end of the URI indexes files directly.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt()], if (readOnly) ParcelFileDescriptor.MODE_READ_ONLY else ParcelFileDescriptor.parseMode(mode))
    }

    @Test
    fun saveWritesEveryItemToDownloadsOnceThenSaysAlreadySaved() {
        // Registered under the authority media, so MediaStore URIs resolve to this provider.
        val store = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        seed()
        val a = cards("CAROUSEL1")
        val ring = a.linkShareView!!.cardBounds
        // The center of the action ring is the save action.
        tap(a, ring.centerX(), ring.centerY())
        waitFor { a.linkShareView!!.overlayLayout?.text?.startsWith("Post has been saved at ") == true }
        // Each name is owner_, then the post URL, an underscore, the last six characters of the
        // post code and a dash, followed by the item index and extension.
        val name = "owner_${a.postUrl}_${a.postCode.takeLast(6)}-"
        assertEquals(listOf("${name}0.jpg", "${name}1.mp4"), store.rows.map { it.getAsString("_display_name") })
        // distinct folds the two rows' shared folder into one entry, followed by each row's MIME
        // type in order.
        assertEquals(listOf("Download/GalteTix/owner/", "image/*", "video/mp4"), store.rows.map { it.getAsString("relative_path") }.distinct() + store.rows.map { it.getAsString("mime_type") })
        assertArrayEquals(photo, store.files[0].readBytes())
        assertArrayEquals(mp4, store.files[1].readBytes())
        // A second save is refused without another insert, so there are still 2 rows.
        tap(a, ring.centerX(), ring.centerY())
        waitFor { a.linkShareView!!.overlayLayout.text.toString() == "Post has already been saved!" }
        assertEquals(2, store.rows.size)
    }

    @Test
    fun aFailedWriteToDownloadsIsShownAsAFailure() {
        // With read-only descriptors, the copy into Downloads fails.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").readOnly = true
        seed()
        val a = cards("PHOTO1")
        tap(a, a.linkShareView!!.cardBounds.centerX(), a.linkShareView!!.cardBounds.centerY())
        waitFor { a.linkShareView!!.overlayLayout?.text?.toString() == "Failed to save the post!" }
    }

    @Test
    fun saveBelowApi29AsksForStorageShowsTheAlertWhenDeniedAndWritesFilesWhenGranted() {
        seed()
        val a = cards("VIDEO1")
        // Two screens for the same owner share one download folder; b checks that a second file
        // lands beside a's.
        val b = cards("PHOTO1") // another post of the same owner
        val ring = a.linkShareView!!.cardBounds
        // SDK_INT is a static field; setting it to 28 sends save through the storage-permission
        // path, and the finally block sets it back to 35.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            tap(a, ring.centerX(), ring.centerY())
            assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
            // Answers the permission request as denied, after which the screen animates its
            // permission alert.
            a.onRequestPermissionsResult(4897, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
            assertTrue(a.permissionAlertView!!.animating)
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            a.permissionAlertView!!.animating = false
            tap(a, ring.centerX(), ring.centerY())
            // Below API 29 the file is written directly under external storage, using the same
            // folder and name as the MediaStore rows.
            val file = File(Environment.getExternalStorageDirectory(), "Download/GalteTix/owner/owner_${a.postUrl}_${a.postCode.takeLast(6)}-0.mp4")
            waitFor { a.linkShareView!!.overlayLayout?.text?.startsWith("Post has been saved at ") == true }
            assertArrayEquals(mp4, file.readBytes())
            // ring was measured on a; both screens share one layout, so the same point hits b's
            // ring.
            tap(b, ring.centerX(), ring.centerY())
            waitFor { b.linkShareView!!.overlayLayout?.text?.startsWith("Post has been saved at ") == true }
            assertArrayEquals(photo, File(file.parentFile, "owner_${b.postUrl}_${b.postCode.takeLast(6)}-0.jpg").readBytes())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun repostHandsTheFileToInstagramAndCopiesTheCaption() {
        seed()
        val a = cards("PHOTO1")
        val bounds = a.linkShareView!!.cardBounds
        // A tap one tenth of the card's width in from its left edge is the repost action; the
        // matching point near the right edge is share.
        tap(a, bounds.left + bounds.width() * 0.1, bounds.centerY())
        val sent = nextStarted()
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The send intent names a single package instead of going through a chooser.
        assertEquals("com.instagram.android", sent.`package`)
        assertEquals("image/*", sent.type)
        val stream = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is served by the app's own MediaProvider authority, and the read grant lets
        // the receiving app open it.
        assertEquals("content://galtetix.ig.providers.MediaProvider", "${stream.scheme}://${stream.authority}")
        assertArrayEquals(photo, bytesOf(stream))
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("Caption", clip().description.label)
        // The copied caption starts with a repost line naming the owner, followed by the original
        // caption and a closing tag line.
        assertTrue(clip().getItemAt(0).text.toString().let { it.startsWith("Repost from @owner\n") && it.contains("A red photo #one\n\nReposted with #sampleapp") })
        assertEquals("Caption has been copied!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOpensTheChooserAndCopiesTheCaption() {
        seed()
        val a = cards("VIDEO1")
        val bounds = a.linkShareView!!.cardBounds
        tap(a, bounds.right - bounds.width() * 0.1, bounds.centerY())
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "video/*", sent.action to sent.type)
        assertArrayEquals(mp4, bytesOf(sent.getParcelableExtra(Intent.EXTRA_STREAM)!!))
        assertTrue(clip().getItemAt(0).text.toString().let { it.startsWith("Shared with SampleApp\n") && it.endsWith("@owner A video") })
    }

    @Test
    fun tappingTheVideoCardOpensThePlayer() {
        seed()
        val a = cards("CAROUSEL1")
        val pager = a.mediaViewPager!!
        // A tap at the pager's center while the first item (the photo) shows starts nothing.
        tap(a, pager.width / 2, pager.top + pager.translationY + pager.height / 2)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        val track = a.linkShareView!!.cardRectF
        // A tap three quarters of the way along the track moves to the second item. waitFor holds
        // until the adapter position passes 0.99 and the page index reads 2, and then a 5 ms
        // vibration is expected.
        tap(a, track.left + track.width() * 0.75, track.centerY())
        waitFor { a.mediaAdapter!!.currentPosition > 0.99 && a.linkShareView!!.pageIndex == 2 }
        assertEquals(5L, shadowOf(a.vibrator).milliseconds)
        // Now on the video item, the same center tap opens a viewer for the video's URI.
        tap(a, pager.width / 2, pager.top + pager.translationY + pager.height / 2)
        val play = nextStarted()
        assertEquals(Intent.ACTION_VIEW to "video/mp4", play.action to play.type)
        assertEquals("galtetix.ig.providers.MediaProvider", play.data!!.authority)
        assertArrayEquals(mp4, bytesOf(play.data!!))
    }

    @Test
    fun notLoggedInShowsTheLoginPromptWhoseTapOpensLoginWithTheSameExtras() {
        seed(loggedIn = false)
        val link = "https://www.instagram.com/p/PHOTO1/"
        val a = start(link)
        val view = a.linkShareView!!
        waitFor { view.expanded && a.mediaLoaded }
        assertEquals(view.loginText, view.descriptionLayout.text.toString())
        // Waits until the card has a nonzero width, so the tap lands on it.
        waitFor { view.cardRect.width() > 0 }
        tap(a, view.cardRect.centerX(), view.cardRect.centerY())
        val login = nextStarted()
        assertEquals(AuthenticationActivity::class.java.name, login.component!!.className)
        // The login intent carries the original action, type and link, so login can pass the share
        // back.
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", link), listOf(login.action, login.type, login.getStringExtra(Intent.EXTRA_TEXT)))
        assertTrue(a.isFinishing)
        // No media lookup is sent without a session.
        assertFalse(server.requests.any { it.contains("/media/") })
    }

    @Test
    fun lookupRefusedForAnEndedSessionShowsTheLoginPrompt() {
        seed()
        // The server refuses existing sessions, so the lookup is sent but answered as logged out.
        server.endSessions()
        val a = start("https://www.instagram.com/p/PHOTO1/")
        waitFor { a.linkShareView!!.expanded }
        assertEquals(a.linkShareView!!.loginText, a.linkShareView!!.descriptionLayout.text.toString())
        assertTrue(server.requests.any { it.startsWith("GET /api/v1/media/") })
    }

    @Test
    fun failedLookupShowsTheRetryTextWhoseTapRetries() {
        seed()
        // LATER1 is not on the server yet, so the lookup fails.
        val a = start("https://www.instagram.com/reel/LATER1/")
        val view = a.linkShareView!!
        waitFor { view.descriptionTouchable }
        assertEquals(view.processingFailedText, view.descriptionLayout.text.toString())
        server.addPost("LATER1", "owner", "Now here", InstagramServer.photo(photo))
        // Taps at the horizontal center and, vertically, halfway between 0.7 of halfHeight and the
        // bottom; for example, halfHeight 500 and viewHeight 1000 give 350 + 325 = 675.
        tap(a, view.centerX, view.halfHeight * 0.7 + (view.viewHeight - view.halfHeight * 0.7) * 0.5)
        assertTrue(a.processingStarted)
        waitFor { view.showCounters }
        // More than one lookup shows that the retry sent a new request.
        assertTrue(server.requests.count { it.startsWith("GET /api/v1/media/") } > 1)
    }

    @Test
    fun downloadErrorShowsTheRetryTextFromTheMainThread() {
        seed()
        val a = cards("PHOTO1")
        // A post built by hand whose only image URL is a media path the server does not have.
        val post = PostData("1", "2", "3_4", "5", MediaKind.IMAGE, "C", "", "", ImageMedia(urls = listOf("${server.base}/media/gone")), Profile(JSONObject()), 0)
        // Runs the download job on a separate thread and joins it, so the check below sees only
        // what that thread did directly.
        Thread { FetchPostMediaJob(a, post).run() }.apply { start(); join() }
        // Nothing was touched on the download thread: the retry state waits for the main looper.
        assertFalse(a.linkShareView!!.descriptionTouchable)
        waitFor { a.linkShareView!!.descriptionTouchable }
        assertEquals(a.linkShareView!!.processingFailedText, a.linkShareView!!.descriptionLayout.text.toString())
    }

    @Test
    fun offlineShowsTheWaitingStateAndResumesWhenTheConnectionReturns() {
        seed()
        val online = Endpoints.connectivity
        // Points the connectivity check at port 1 on localhost, where it is expected to fail.
        Endpoints.connectivity = "http://127.0.0.1:1/generate_204"
        val a = start("https://www.instagram.com/p/PHOTO1/")
        // poll runs one check at once instead of waiting for the 5-second loop.
        poll()
        waitFor { a.resumeOnConnect }
        assertFalse(a.linkShareView!!.active)
        assertEquals(a.linkShareView!!.waitingText, a.linkShareView!!.descriptionLayout.text.toString())
        assertFalse(a.gifView!!.internetAvailable)
        // Restores the saved address, so the next poll succeeds and the screen resumes processing.
        Endpoints.connectivity = online
        poll()
        waitFor { a.processingStarted }
        waitFor { a.linkShareView!!.showCounters }
    }

    @Test
    fun pausingAndResumingTheScreenKeepsOneConnectivityCheck() {
        seed()
        val checks = AtomicInteger()
        // This listener counts successful checks from every loop, including any loop left running
        // by the paused screen.
        InternetAvailability.addListener(object : InternetAvailability.Callbacks {
            override fun onAvailable() { checks.incrementAndGet() }
            override fun onUnavailable() {}
        })
        start("https://www.instagram.com/p/PHOTO1/")
        waitFor { checks.get() == 1 }
        controllers.last().pause().resume()
        Thread.sleep(6000) // the new loop's first check, then one 5 s later; the old loop makes none
        // 3 is the first loop's check plus the new loop's two within 6 s; a leftover loop would
        // push the count higher.
        assertEquals(3, checks.get())
    }

    @Test
    fun linksWithoutAPostShowTheirMessages() {
        seed()
        // A post path on another host is not taken as a post link.
        start("see https://example.com/p/PHOTO1/").let { a ->
            assertTrue(a.linkShareView!!.noLinkFlag && a.gifView!!.compactMode && a.mediaLoaded)
            assertEquals(a.linkShareView!!.notIgUrlText, a.linkShareView!!.descriptionLayout.text.toString())
        }
        start("https://www.instagram.com/stories/owner/123/").let { a ->
            assertTrue(a.linkShareView!!.storyShared && a.gifView!!.busy && a.mediaLoaded)
            assertEquals(a.linkShareView!!.storySharedText, a.linkShareView!!.descriptionLayout.text.toString())
        }
        // With no text at all, nothing loads and no description shows.
        start(null).let { a -> assertFalse(a.mediaLoaded || a.linkShareView!!.showDescription) }
        // An ACTION_VIEW launch with no link shows the missing-link text.
        start(null, Intent(Intent.ACTION_VIEW)).let { a ->
            assertTrue(a.linkShareView!!.linkText.startsWith("WHERE IS THE LINK") && a.gifView!!.compactMode && a.mediaLoaded)
        }
        // Two seconds of looper time give any delayed lookup the chance to go out before asserting
        // that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(emptyList<String>(), server.requests.filter { it.contains("/media/") })
    }

    @Test
    fun aNewShareWhileOpenRestartsTheScreenAndTheSameShareIsIgnored() {
        seed()
        // The manifest's singleTop launch mode routes a new share to the open screen's
        // onNewIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.packageManager.getActivityInfo(ComponentName(app, LinkHandlerActivity::class.java), 0).launchMode)
        val a = start("https://www.instagram.com/p/PHOTO1/")
        val share = { text: String -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text) }
        // The same link again leaves the screen running.
        controllers.last().newIntent(share("https://www.instagram.com/p/PHOTO1/"))
        assertFalse(a.isFinishing)
        // A different link finishes this screen and starts a new one that carries the new link.
        controllers.last().newIntent(share("https://www.instagram.com/p/VIDEO1/"))
        assertTrue(a.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LinkHandlerActivity::class.java.name, next.component!!.className)
        assertEquals("https://www.instagram.com/p/VIDEO1/", next.getStringExtra(Intent.EXTRA_TEXT))
    }
}
