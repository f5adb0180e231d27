/*
 * Writes the media bytes of the current post to shared storage as one file per item. On Android 10
 * and later it inserts each item through MediaStore, and on older versions it writes files
 * directly. Both branches use the same naming rule and fold each item's outcome into allSaved.
 * After the loop the code switches to the main dispatcher to report the result in the share view,
 * and it starts GradientDownScroller on a separate IO scope only on success. A media scan of
 * destination follows.
 */
package app.linkhandler

import android.content.ContentValues
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.log.Logger
import app.media2.MediaKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import galtetix.ig.activities.PermissionResultHandler
import galtetix.ig.views.LinkShareView
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Saves every item in activity.mediaItems under destination, then reports one overall result.
 * Nothing is saved or shown when the list is null or empty.
 */
class SaveSelectedContinuation(
    private val owner: PermissionResultHandler,
    private val destination: String,
    private val openAfterSave: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val activity = owner.activity
        val mediaList = activity.mediaItems
        if (mediaList != null && mediaList.isNotEmpty()) {
            // This is the path shown in the success message, never the one written to. On Android
            // 10 and later the loop overwrites it with fallbackPath, so this literal is reported
            // only on older versions.
            var path = "/sdcard/Download/GalteTix/" + activity.username
            var allSaved = true
            val mimeTypeVideo = "video/mp4"
            val mimeTypeImage = "image/*"
            val fallbackPath =
                Environment.DIRECTORY_DOWNLOADS + "/GalteTix/" + activity.username
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: every item is inserted into the MediaStore Downloads collection
                val cr = activity.applicationContext.contentResolver
                val contentUri: Uri = MediaStore.Downloads.getContentUri("external_primary")
                val indices = mediaList.indices
                val size = mediaList.size
                var i = 0
                while (i < size) {
                    // indices runs from 0 until size, so index equals i here.
                    val index = indices.elementAt(i)
                    // The name joins username, postUrl, the last six characters of postCode and
                    // the index. For example, ann, p, XYZ123456 and index 2 for a video give
                    // ann_p_123456-2.mp4. postCode needs at least six characters or substring
                    // throws.
                    val fileName =
                        activity.username + "_" + activity.postUrl + "_" + activity.postCode.substring(
                            activity.postCode.length - 6,
                            activity.postCode.length
                        ) + "-" + index + (if (activity.mediaItems?.get(
                                index
                            )?.kind == MediaKind.VIDEO
                        ) ".mp4" else ".jpg")
                    val contentValues = ContentValues()
                    // These keys are the MediaStore display name, relative path and MIME type
                    // columns. The relative path comes from destination, not from the path shown to
                    // the user.
                    contentValues.put("_display_name", fileName)
                    contentValues.put("relative_path", destination)
                    var mimeType: String? =
                        mimeTypeImage
                    if (activity.mediaItems?.get(
                            index
                        )?.kind == MediaKind.VIDEO
                    ) {
                        mimeType = mimeTypeVideo
                    }

                    contentValues.put("mime_type", mimeType)
                    val uri = cr.insert(contentUri, contentValues)
                    println(uri)
                    // A null insert result or a failed write clears allSaved in this branch.
                    if (uri != null) {
                        val outputStream = cr.openOutputStream(uri)
                        try {
                            // use closes the stream even if write throws. The bytes are read again
                            // from activity.mediaItems, not from mediaList.
                            outputStream?.use { it.write(activity.mediaItems!![index].media) }
                        } catch (e: IOException) {
                            allSaved = false
                        }
                    } else {
                        allSaved = false
                    }
                    path = fallbackPath
                    ++i
                }
            } else {
                for (index in mediaList.indices) {
                    val fileName =
                        activity.username + "_" + activity.postUrl + "_" + activity.postCode.substring(
                            activity.postCode.length - 6,
                            activity.postCode.length
                        ) + "-" + index + (if (activity.mediaItems?.get(
                                index
                            )?.kind == MediaKind.VIDEO
                        ) ".mp4" else ".jpg")
                    // A null sessionStorage counts as a failure, even though this branch never
                    // calls it.
                    if (activity.sessionStorage != null) {
                        var saved = 0
                        val payload = activity.mediaItems?.get(index)?.media
                        try {
                            val directory = File(destination)
                            // mkdirs returns false when the directory already exists, so exists()
                            // decides whether to write.
                            directory.mkdirs()
                            if (directory.exists()) {
                                val file = File("$destination/$fileName")
                                Logger.warn(
                                    "Storage Handler",
                                    "saveFileToDirectory: " + file.canonicalPath
                                )
                                // createNewFile runs inside the log argument. Its result, which is
                                // false for an existing file, is only logged and does not set
                                // saved.
                                Logger.error(
                                    "Storage Handler",
                                    "saveFileToDirectory: FILE CREATION: " + file.createNewFile()
                                )
                                // Mode rws writes content and metadata synchronously. saved
                                // becomes 1 only after this returns, so a missing directory or an
                                // IOException counts the item as failed.
                                RandomAccessFile(file, "rws").use { ras -> ras.write(payload) }
                                saved = 1
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        if (saved != 1) {
                            allSaved = false
                        }
                    } else {
                        allSaved = false
                    }
                }
            }

            // A single failed item turns the whole report into a failure.
            val success = allSaved

            withContext(Dispatchers.Main) {
                if (!success) {
                    activity.setLoading(false)
                    val shareView: LinkShareView? =
                        activity.linkShareView
                    shareView?.showOverlayText("Failed to save the post!", true)
                } else {
                    // The inverse of openAfterSave is passed, so true becomes false.
                    val openPost: Boolean = !openAfterSave
                    // This scope is not a child of the caller's, so the launch outlives
                    // cancellation of it, and the message below does not wait for it.
                    CoroutineScope(Dispatchers.IO).launch(
                        block = { GradientDownScroller(activity, openPost, false)() }
                    )
                    val shareView: LinkShareView? = owner.activity.linkShareView
                    shareView?.showOverlayText(
                        "Post has been saved at " + path,
                        false
                    )
                }
            }

            // The scan runs after the main-thread report returns, in both branches and whatever
            // the outcome, with no completion callback.
            MediaScannerConnection.scanFile(
                owner.activity.applicationContext,
                arrayOf(destination),
                arrayOf("video/*", "image/*"),
                null
            )
        }
    }
}
