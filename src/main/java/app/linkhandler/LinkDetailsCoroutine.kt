/*
 * Loads a post into LinkHandlerActivity. After a pause, it saves each media packet to session
 * storage and downloads the owner's profile picture. On the main thread it then starts the gif
 * fade-out and hides the description. Next it builds and sizes the media pager and fades it in.
 * Finally it crops the picture to a circle off the main thread and hands it, with the caption and
 * media count, to linkShareView. It must run inside a coroutine, and each UI step is switched to
 * Dispatchers.Main.
 */
package app.linkhandler

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.widget.FrameLayout
import app.download.DownloadListener
import app.download.Downloader
import app.log.Logger
import app.media.MediaPacket
import app.media2.MediaKind
import app.media2.PostData
import app.pager.MediaCardAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import galtetix.ig.activities.LinkHandlerActivity

suspend fun linkDetailsCoroutine(
    activity: LinkHandlerActivity,
    list: List<MediaPacket>,
    postData: PostData
) {
    delay(1000L)
    // Storage is initialised before the loop, so every saveFile call, keyed by its list index, has
    // a store. A null sessionStorage skips both steps.
    activity.sessionStorage?.initSessionStorage(activity.applicationContext)
    for (i in list.indices) {
        activity.sessionStorage?.saveFile(list[i].media, list[i].kind == MediaKind.VIDEO, i)
    }
    // The listener ignores progress and errors; a failed download returns no bytes, which give an
    // empty picture below.
    val profileData: ByteArray? = Downloader().download(
        postData.postOwnerProfile.profilePicUrl,
        withFingerPrint = false,
        object : DownloadListener {
            override fun onProgress(progress: Double) = Unit
            override fun onComplete(
                length: Int,
                buffer: ByteArray?
            ) = Unit

            override fun onError(status: Int) = Unit
        }
    )
    activity.mediaLoaded = true
    withContext(Dispatchers.Main) {
        activity.gifView?.fadingOut = true
        activity.linkShareView?.let {
            it.bgFixed = true
            it.descStartTime = 0L
            it.showDescription = false
        }
    }
    // This gives the fade-out started above 350 ms before the pager is filled.
    delay(350L)
    withContext(Dispatchers.Main) {
        activity.mediaAdapter = MediaCardAdapter(list, activity, activity.mediaViewPager)
        activity.mediaAdapter?.mScrollListener = activity.linkShareView
        // The limit equals the page count, so it covers every page.
        activity.mediaViewPager?.setOffscreenPageLimit(list.size)
        activity.mediaViewPager?.setAdapter(activity.mediaAdapter)
        activity.mediaViewPager?.setCallback(activity)
        // The cast expects FrameLayout params. The pager gets 40% of the screen height, so a 2000
        // px screen gives 800 px.
        val params = activity.mediaViewPager?.layoutParams as FrameLayout.LayoutParams
        params.height = (0.4 * activity.screenHeight).toInt()
        activity.mediaViewPager?.layoutParams = params
        activity.mediaViewPager?.setCount(list.size)
        activity.useTranslation = true
        activity.setViewHeightScales(activity.heightScale)
        // At maxScale, expansion runs in a separate IO coroutine that this block does not wait
        // for. At minScale, contraction runs directly.
        if(activity.heightScale == activity.maxScale) {
            Logger.error(activity.logTag, "expandHeightScale: ")
            CoroutineScope(Dispatchers.IO).launch {
                expandHeightScale(activity)
            }
        }
        if(activity.heightScale == activity.minScale) {
            activity.contractHeightScale()
        }
    }
    // Fades the pager in over 100 steps of 0.01 alpha, about 3 ms apart, which is roughly 300 ms
    // plus dispatch time.
    for (i in 1..100) {
        CoroutineScope(Dispatchers.Main).launch {
            activity.mediaViewPager?.alpha = (i * 0.01).toFloat()
        }
        delay(3L)
    }
    withContext(Dispatchers.Default) {
        // Null profile bytes skip this block, so onProcessingFinished is not called.
        profileData?.let { data ->
            // Bytes that are no image, such as an error page or none at all, give an empty picture.
            val bmp = BitmapFactory.decodeByteArray(data, 0, data.size) ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            val paint = Paint().apply {
                this.isAntiAlias = true
            }
            // Half the larger side; a 200x200 picture gives radius 100, a circle filling the
            // bitmap exactly.
            val radius = Math.max(bmp.width, bmp.height) / 2f
            val paintBitmap = Paint(paint).apply {
                // SRC_IN keeps picture pixels only where the circle was drawn, clipping the
                // picture to a disc.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            }
            val rect = Rect(0, 0, bmp.width, bmp.height)
            val target = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(target)
            canvas.drawCircle(radius, radius, radius, paint)
            canvas.drawBitmap(bmp, rect, rect, paintBitmap)
            withContext(Dispatchers.Main) {
                activity.linkShareView?.onProcessingFinished(
                    target,
                    postData.postOwnerProfile,
                    postData.mediaData?.caption,
                    list.size.toDouble()
                )
            }
        }
    }
}
