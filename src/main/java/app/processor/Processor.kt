/*
 * loadInbox prepares the WebView with the API session's cookies and a JavaScript bridge, then
 * injects a WebSocket hook once the inbox page finishes loading. The bridge hands each realtime
 * message to onIrisMessage: a successful response marks the watcher live, and a new share sent by
 * the stored user starts forward in its own coroutine. A mutex makes those forwards run one at a
 * time. forward looks up the post and the thread's users, keeps a QueueObject in queue while it
 * works, reports progress through callback, and sends each chosen media item. cancelRequested,
 * stopped and destroyWebLoader are the outside controls over this path.
 */
package app.processor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Vibrator
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.api.ApiClient
import app.callback.BitmapMapCallback
import app.callback.ImageLoaderCallback
import app.callback.IntArrayCallback
import app.download.DownloadListener
import app.download.Downloader
import app.instagram.endpoints.Endpoints
import app.log.Prefs
import app.media2.CarouselMedia
import app.media2.IrisMessage
import app.media2.IrisResponse
import app.media2.MediaKind
import app.media2.MessageSync
import app.media2.QueueObject
import app.media2.ShareType
import app.media2.VideoMedia
import app.media2.WebBridge
import app.media2.WebLoadListener
import app.result.AuthResult
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * Watches the direct inbox through the web page in webView and forwards each post the user shares
 * into a thread: looks the post up, uploads its media and sends it into that thread, one at a time.
 */
class Processor(val webView: WebView, val context: Context) {

    val tag = "WebLoader"
    var callback: ImageLoaderCallback? = null
    var inboxCallback: WebLoadListener? = null
    var uiCallback: ActionListener? = null
    var selectionHandler: BitmapMapCallback? = null
    /**
     * Synchronized because forward adds and removes entries from IO dispatcher threads;
     * destroyWebLoader clears it.
     */
    val queue: MutableList<QueueObject> = Collections.synchronizedList(ArrayList())
    /**
     * Volatile so a request set on another thread is seen by the IO thread that checks it between
     * and during uploads.
     */
    @Volatile var cancelRequested = false
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    val cancelVibrationMillis = 300L
    val fireBaseInstance: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * Receives the text the hooked page pushes through the JavaScript interface and hands each
     * message to onIrisMessage.
     */
    private val bridge = WebBridge().apply { listener = ::onIrisMessage }
    private val threadApi = getApi(this).threadApi
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; destroyWebLoader
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Each matching share takes this lock, so forwards run one after another in the order they
     * reach it.
     */
    private val forwarding = Mutex()
    /**
     * True only after the page's realtime channel answered successfully; each load and each
     * main-frame error clear it.
     */
    @Volatile private var live = false

    /** While true no share is forwarded; lifting it reloads the inbox when it is not live. */
    @Volatile var stopped = false
        set(value) {
            // Only a change from true to false triggers a reload, and only when the watcher is not
            // live; setting the same value or stopping never reloads.
            if (field && !value && !live) restartWebLoader()
            field = value
        }

    /**
     * Touches webView, so it must run on the main thread; restartWebLoader calls it there.
     */
    fun loadInbox() {
        // Stays false until the hooked page reports a successful response.
        live = false
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Exposes bridge to page scripts under the name that HOOK calls onMessage on.
        webView.addJavascriptInterface(bridge, BRIDGE)
        // Copies the API session's cookies into the WebView cookie store for the web endpoint, so
        // the page uses the same session as the API calls.
        getApi(this).session.cookies.forEach { (name, value) -> CookieManager.getInstance().setCookie(Endpoints.web, "$name=$value") }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Ending on the login page means the session may be gone; any other page gets the
                // hook, and HOOK's hooked flag skips it when the page was already wrapped.
                if (url.contains("/accounts/login")) mayBeLoggedOut() else view.evaluateJavascript(HOOK, null)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed subresources are ignored; only a failed main page marks the watcher not
                // live and reports the error description.
                if (!request.isForMainFrame) return
                live = false
                inboxCallback?.onWebLoadFailed(error.description.toString())
            }
        }
        webView.loadUrl(Endpoints.web + "/direct/inbox/")
    }

    /**
     * Posts to the main thread so it can be called from background coroutines, and stops any load
     * still running before reloading.
     */
    fun restartWebLoader() {
        scope.launch(Dispatchers.Main) {
            webView.stopLoading()
            loadInbox()
        }
    }

    /**
     * Cancels the scope first so no coroutine keeps using the WebView; a cancelled scope starts no
     * new coroutines, so the Processor cannot be reused afterwards.
     */
    fun destroyWebLoader() {
        scope.cancel()
        queue.clear()
        webView.stopLoading()
        webView.removeJavascriptInterface(BRIDGE)
        webView.destroy()
    }

    /**
     * Runs the logout check in scope on an IO thread.
     */
    fun mayBeLoggedOut() {
        scope.launch { mayBeLoggedOutCoroutine(this@Processor) }
    }

    /**
     * An unsuccessful IrisResponse starts the logout check; a successful one marks the watcher
     * live and notifies inboxCallback on the main thread.
     */
    private fun onIrisMessage(message: IrisMessage) {
        if (message is IrisResponse) {
            if (!message.success) return mayBeLoggedOut()
            live = true
            scope.launch(Dispatchers.Main) { inboxCallback?.onWebLoadComplete() }
        } else if (message is MessageSync && !stopped && message.operation == "add" && message.itemType in SHARES &&
            message.senderId == Prefs.instance.getString("ds_user_id") && !message.mediaData?.pk.isNullOrEmpty()) {
            // Only new items (operation add) of a type in SHARES, sent by the stored ds_user_id
            // and carrying a media pk, are forwarded, and only while not stopped.
            scope.launch { forwarding.withLock { forward(message) } }
        }
    }

    /**
     * A null post ends quietly; a 403 on the lookup starts the logout check instead of an error
     * report; any other failure goes through fail and ends the forward.
     */
    private suspend fun forward(sync: MessageSync) {
        // Drops a cancel request left from an earlier share so it cannot stop this one.
        cancelRequested = false
        val post = when (val result = getApi(this).mediaApi.getMediaInfo(sync.mediaData!!.pk)) {
            is AuthResult.PostDetailsResult.Success -> result.postDetails ?: return
            is AuthResult.PostDetailsResult.Failure -> return if (result.exception.statusCode == 403) mayBeLoggedOut()
                else fail(result.exception.statusCode)
        }
        // The thread page supplies the user list from which the recipients are taken.
        val users = when (val result = threadApi.fetchThreadPage(sync.threadId)) {
            is AuthResult.JsonResult.Success -> result.json.getJSONObject("thread").getJSONArray("users")
            is AuthResult.JsonResult.Failure -> return fail(result.exception.statusCode)
        }
        // Recipients are every user in the thread except the sender; in a three-user thread that
        // gives two pks and two picture URLs in matching order.
        val others = (0 until users.length()).map { users.getJSONObject(it) }.filter { it.getString("pk") != sync.senderId }
        val owner = post.postOwnerProfile
        val share = QueueObject(post, sync, owner.pk, owner.profilePicUrl, others.map { it.getString("pk") },
            others.map { it.getString("profile_pic_url") })
        // Queued only while this forward runs; the finally block removes it whether sending
        // finished, failed, was cancelled or threw.
        queue.add(share)
        try {
            logShareEvents(this, share)
            // Downloads the owner's picture and at most three recipients' pictures on this thread
            // before any upload starts.
            callback?.setImages(bitmap(share.ownerProfilePicUrl), share.recipientProfilePicUrlList.take(3).map { bitmap(it) })
            val media = post.mediaData!!
            // A carousel waits for the user's picks, and an empty pick clears the overlay and
            // sends nothing; any other media sends only its first URL.
            val urls = if (media is CarouselMedia) {
                val selected = pick(media)
                if (selected.isEmpty()) return callback?.onProcessingFinished() ?: Unit
                callback?.setTotalCount(selected.size)
                // Picked indexes map to media.urls, so picks [0, 2] send the first and third
                // items.
                selected.map { media.urls[it] }
            } else listOf(media.urls[0])
            urls.forEachIndexed { i, url ->
                if (cancelled()) return
                // The overlay advances only from the second item on.
                if (i > 0) callback?.onNextItem()
                // A video post sends its VideoMedia; a carousel item goes as a video only when its
                // URL is a key in videos, otherwise as a photo.
                val video = media as? VideoMedia ?: (media as? CarouselMedia)?.videos?.get(url)
                // A failed or cancelled send ends the forward without the link step.
                if (!send(sync.threadId, url, video)) return
            }
            // Reached only after every item was sent.
            forwardLinkCoroutine(this, callback, sync)
        } finally {
            queue.remove(share)
        }
    }

    /** Shows the carousel's thumbnails in the picker and waits for the chosen indexes. */
    private suspend fun pick(media: CarouselMedia): IntArray {
        // A LinkedHashMap keeps the thumbnails in carousel order, so positions in the picker match
        // indexes in media.urls.
        val thumbnails = LinkedHashMap<Bitmap, MediaKind>()
        media.thumbNailUrls.forEach { (url, kind) -> thumbnails[bitmap(url)] = kind }
        val selected = CompletableDeferred<IntArray>()
        // The picker is shown on the main thread, and its IntArrayCallback completes the deferred;
        // await suspends this forward, still holding the mutex, until the user picks.
        withContext(Dispatchers.Main) { selectionHandler?.onMapReady(thumbnails, IntArrayCallback { selected.complete(it) }) }
        return selected.await()
    }

    /** Uploads one photo (video when given) and sends it into the thread; false when it failed or was cancelled. */
    private fun send(threadId: String, url: String, video: VideoMedia?): Boolean {
        // Passed to the upload so it can ask between steps; each call that finds a request
        // consumes it and clears the overlay.
        val proceed = { !cancelled() }
        val result = if (video == null) threadApi.sendPhoto(threadId, url, callback, proceed) else threadApi.sendVideo(threadId, video, callback, proceed)
        // Only a Failure is reported; true is returned only for Success.
        if (result is AuthResult.JsonResult.Failure) fail(result.exception.statusCode)
        return result is AuthResult.JsonResult.Success
    }

    /** True when the overlay's X asked to drop the running forward; the overlay is then cleared. */
    private fun cancelled(): Boolean {
        // Returns true once per request: the flag is cleared so later checks do not cancel again.
        if (!cancelRequested) return false
        cancelRequested = false
        callback?.onProcessingFinished()
        return true
    }

    /**
     * A status of zero or below shows as UPLOAD_FAIL; any positive status, such as 500, shows as
     * its number.
     */
    private fun fail(status: Int) = callback?.onProcessingError(if (status > 0) status.toString() else "UPLOAD_FAIL") ?: Unit

    /**
     * Downloads on the calling thread without progress; bytes that cannot be decoded give a 1x1
     * ARGB bitmap instead of null.
     */
    private fun bitmap(url: String): Bitmap = Downloader().download(url, false, NO_PROGRESS).let {
        BitmapFactory.decodeByteArray(it, 0, it.size) ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private const val BRIDGE = "WebBridge"
        private val SHARES = setOf(ShareType.MEDIA_SHARE, ShareType.CLIP, ShareType.FELIX_SHARE, ShareType.STORY_SHARE)

        /** Wraps the page's WebSocket so the text of every realtime frame reaches the bridge. */
        private const val HOOK = "(function(){var W=window.WebSocket;if(!W||W.hooked)return;" +
            "var f=function(d){$BRIDGE.onMessage(typeof d=='string'?d:new TextDecoder().decode(d))};" +
            "window.WebSocket=function(u,p){var s=new W(u,p);s.addEventListener('message',function(e){" +
            "e.data instanceof Blob?e.data.arrayBuffer().then(f):f(e.data)});return s};" +
            "window.WebSocket.prototype=W.prototype;window.WebSocket.hooked=1})()"

        /**
         * A listener that ignores every event, for downloads whose progress is not shown.
         */
        private val NO_PROGRESS = object : DownloadListener {
            override fun onProgress(progress: Double) {}
            override fun onComplete(code: Int, data: ByteArray) {}
            override fun onError(code: Int) {}
        }

        /**
         * Returns the instance from ApiClient's factory, which AuthenticationActivity.onCreate
         * initializes.
         */
        fun getApi(processor: Processor): ApiClient = ApiClient.factory.getInstance()

        /**
         * Fetches the inbox after the login check said logged out: a 403 confirms the logout, an
         * answer reloads the inbox, anything else is reported as a failed connection.
         */
        fun fetchInbox(processor: Processor) {
            when (val result = getApi(processor).threadApi.fetchInbox()) {
                is AuthResult.JsonResult.Success -> processor.restartWebLoader()
                is AuthResult.JsonResult.Failure -> if (result.exception.statusCode == 403) confirmLoggedOutCoroutine(processor)
                    else processor.uiCallback?.onConnectionFailed()
            }
        }

        /** Fetches the shared item's thread page, then deletes the item from the thread. */
        fun fetchThreadPage(processor: Processor, mediaSync: MessageSync, callback: ImageLoaderCallback?, onDone: () -> Unit) {
            // The item is deleted only when the page fetch succeeded; a failure in either step is
            // reported with its status, and onDone is then not called.
            val api = getApi(processor).threadApi
            val result = api.fetchThreadPage(mediaSync.threadId).let {
                if (it is AuthResult.JsonResult.Success) api.deleteItem(mediaSync.threadId, mediaSync.itemId) else it
            }
            if (result is AuthResult.JsonResult.Failure) return callback?.onProcessingError(result.exception.statusCode.toString()) ?: Unit
            // The overlay is set to 100 just before onDone runs.
            callback?.setRatio(100.0)
            onDone()
        }
    }
}
