/*
 * Checks post lookup, thread sends and deletes, and the downloader under Robolectric against a
 * local InstagramServer. setUp adds two accounts, three posts of dave's (photo, video, and a
 * carousel of both), and a thread between alice and dave, then starts the server and logs alice in
 * through LoginApiTest.startClient. Media bytes are seeded random arrays, so each download or send
 * is checked byte for byte against what the server was given. Recorder collects the downloader's
 * progress, completion and error callbacks.
 */
package app.api

import app.download.DownloadListener
import app.download.Downloader
import app.media2.CarouselMedia
import app.media2.MediaKind
import app.media2.VideoMedia
import app.result.AuthResult.JsonResult
import app.result.AuthResult.PostDetailsResult
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.InstagramServer
import kotlin.random.Random

/** Post lookup, thread sends and deletes, and downloads against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ThreadAndMediaApiTest {
    private val server = InstagramServer()
    /**
     * Fixed seeds give the same bytes each run; sizes of 70,000 and 90,000 make the downloads span
     * more than one progress report.
     */
    private val jpeg = Random(1).nextBytes(70_000)
    private val mp4 = Random(2).nextBytes(90_000)
    private val poster = Random(3).nextBytes(3_000)
    private lateinit var client: ApiClient
    private lateinit var thread: String

    @Before
    fun setUp() {
        server.addAccount("alice", "secret", "Alice A")
        server.addAccount("dave", "pw-dave", "Dave D")
        server.addPost("Bphoto1", "dave", "a photo", InstagramServer.photo(jpeg))
        server.addPost("Cvideo2", "dave", null, InstagramServer.video(mp4, poster, 12.5))
        server.addPost("Dcarou3", "dave", "two", InstagramServer.photo(jpeg), InstagramServer.video(mp4, poster, 3.0))
        // addThread returns the thread id used by every thread call below.
        thread = server.addThread("alice", "dave")
        server.start()
        // startClient reads prefs before login, so the session saved by login here is used by
        // later calls.
        client = LoginApiTest.startClient()
        client.accountApi.login("alice", "secret")
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Casts to Success and unwraps postDetails, so any lookup failure throws and fails the test.
     */
    private fun lookup(link: String) = (client.mediaApi.getPostDetails(link) as PostDetailsResult.Success).postDetails!!

    private fun download(url: String?) = Downloader().download(url, true, Recorder())

    @Test
    fun postLookupForPhotoVideoAndCarouselLinks() {
        // The link sits inside text and carries a query string, so getPostDetails has to pick the
        // post code out of it.
        val photo = lookup("Look https://www.instagram.com/p/Bphoto1/?igsh=abc")
        assertEquals(MediaKind.IMAGE, photo.mediaType)
        assertEquals("dave", photo.postOwnerProfile.username)
        assertEquals("a photo", photo.mediaData!!.caption)
        assertArrayEquals(jpeg, download(photo.mediaData!!.urls[0]))
        val video = lookup("https://www.instagram.com/reel/Cvideo2/").mediaData as VideoMedia
        // The server was given 12.5 seconds; runTime holds it as the string "12.5".
        assertEquals("12.5", video.runTime)
        assertArrayEquals(mp4, download(video.urls[0]))
        // The poster image is reached through the first key of thumbNailUrls.
        assertArrayEquals(poster, download(video.thumbNailUrls.keys.first()))
        val carousel = lookup("https://www.instagram.com/p/Dcarou3/").mediaData as CarouselMedia
        // urlType maps each url to its kind, and the order follows the post: photo, then video.
        assertEquals(listOf(MediaKind.IMAGE, MediaKind.VIDEO), carousel.urls.map { carousel.urlType[it] })
        assertEquals(2, carousel.thumbNailUrls.size)
        // An unknown code fails with 404; once the server ends all sessions, a known code fails
        // with 403.
        assertEquals(404, (client.mediaApi.getPostDetails("https://www.instagram.com/p/Nothing/") as PostDetailsResult.Failure).exception.statusCode)
        server.endSessions()
        assertEquals(403, (client.mediaApi.getPostDetails("https://www.instagram.com/p/Bphoto1/") as PostDetailsResult.Failure).exception.statusCode)
    }

    @Test
    fun sendPhotoAndVideoIntoThread() {
        val photoUrl = lookup("https://www.instagram.com/p/Bphoto1/").mediaData!!.urls[0]
        assertTrue(client.threadApi.sendPhoto(thread, photoUrl, null) is JsonResult.Success)
        // The item the server stores for the send holds the same bytes as the photo it fetched.
        assertArrayEquals(jpeg, server.items(thread).last().media!!.bytes)
        val video = lookup("https://www.instagram.com/p/Cvideo2/").mediaData as VideoMedia
        assertTrue(client.threadApi.sendVideo(thread, video, null) is JsonResult.Success)
        val item = server.items(thread).last()
        // The video item is stored with media type 2, and after two sends the thread holds two
        // items.
        assertEquals(2, item.media!!.type)
        assertArrayEquals(mp4, item.media!!.bytes)
        assertEquals(2, server.items(thread).size)
    }

    @Test
    fun deleteSharedItemFoundThroughInboxAndThreadPage() {
        // share puts dave's photo into the thread as alice and returns the new item's id.
        val shared = server.share(thread, "alice", "Bphoto1")
        val inbox = (client.threadApi.fetchInbox() as JsonResult.Success).json
        assertEquals(thread, inbox.getJSONObject("inbox").getJSONArray("threads").getJSONObject(0).getString("thread_id"))
        val page = (client.threadApi.fetchThreadPage(thread) as JsonResult.Success).json.getJSONObject("thread")
        // The shared item is first in the fetched page, found through the inbox's first thread.
        assertEquals(shared, page.getJSONArray("items").getJSONObject(0).getString("item_id"))
        assertTrue(client.threadApi.deleteItem(thread, shared) is JsonResult.Success)
        assertFalse(server.items(thread).any { it.id == shared })
        assertEquals(0, (client.threadApi.fetchThreadPage(thread) as JsonResult.Success).json.getJSONObject("thread").getJSONArray("items").length())
    }

    @Test
    fun downloaderReportsProgressAndErrors() {
        val url = lookup("https://www.instagram.com/p/Bphoto1/").mediaData!!.urls[0]
        val recorder = Recorder()
        assertArrayEquals(jpeg, Downloader().download(url, false, recorder))
        // More than one progress report, each no smaller than the one before.
        assertTrue(recorder.progress.size > 1 && recorder.progress.zipWithNext().all { it.first <= it.second })
        // The last report is exactly 1.0, and onComplete gets the same bytes the call returns.
        assertEquals(1.0, recorder.progress.last(), 0.0)
        assertArrayEquals(jpeg, recorder.completed)
        val missing = Recorder()
        // A missing file returns an empty array and reports 404 once through onError.
        assertEquals(0, Downloader().download("${server.base}/media/missing", true, missing).size)
        assertEquals(listOf(404), missing.errors)
        val multi = Recorder()
        // downloadMulti returns one array per url, and its progress also ends at 1.0.
        assertEquals(2, Downloader().downloadMulti(listOf(url, url), true, multi).size)
        assertEquals(1.0, multi.progress.last(), 0.0)
    }

    /**
     * Records every DownloadListener callback in order for the assertions.
     */
    private class Recorder : DownloadListener {
        val progress = ArrayList<Double>()
        val errors = ArrayList<Int>()
        var completed: ByteArray? = null
        override fun onProgress(progress: Double) { this.progress.add(progress) }
        override fun onComplete(code: Int, data: ByteArray) { completed = data }
        override fun onError(code: Int) { errors.add(code) }
    }
}
