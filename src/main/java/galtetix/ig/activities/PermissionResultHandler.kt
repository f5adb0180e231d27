/*
 * Reacts to the storage-permission result for the post open in the LinkHandlerActivity: a denial
 * restarts the permission alert's animation, and a grant works out the download folder and checks
 * whether the post is already saved. The folder is a Downloads-relative path on API 29 and later
 * and an absolute external-storage path before that. The existing-file check queries MediaStore on
 * newer versions and the file system on older ones. Only when some item is missing are saving and
 * share analytics launched as two separate coroutines on Dispatchers.IO, which run in no fixed
 * order relative to each other.
 */
package galtetix.ig.activities

import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.linkhandler.SaveSelectedContinuation
import app.linkhandler.ShareAnalyticsContinuation
import app.media2.MediaKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class PermissionResultHandler(
    val activity: LinkHandlerActivity
) : (Boolean, Boolean) -> Unit {
    override fun invoke(isGranted: Boolean, isSaveAndOpen: Boolean) {
        // A denied permission resets the alert view's startTime to zero and redraws it, so its
        // animation plays again from the start.
        if (!isGranted) {
            activity.permissionAlertView?.animating = true
            activity.permissionAlertView?.startTime = 0
            activity.permissionAlertView?.invalidate()
        } else {
            val destination: String
            // From API 29 the path is relative, because MediaStore stores RELATIVE_PATH that way;
            // older versions need the full canonical path on external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                destination = Environment.DIRECTORY_DOWNLOADS + "/GalteTix/" + activity.username
            } else {
                destination = if (activity.sessionStorage != null) {
                    val sb = StringBuilder()
                    sb.append("")
                    sb.append(Environment.getExternalStorageDirectory().canonicalPath)
                    sb.append("/")
                    sb.append(Environment.DIRECTORY_DOWNLOADS)
                    sb.append("/GalteTix/")
                    sb.append(activity.username)
                    sb.toString()
                } else {
                    null
                }.toString()
            }
            val alreadyExists = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val projection = arrayOf(
                    MediaStore.Downloads._ID,
                    MediaStore.Downloads.DISPLAY_NAME,
                    MediaStore.Downloads.MIME_TYPE,
                    MediaStore.Downloads.RELATIVE_PATH
                )

                // MediaStore keeps RELATIVE_PATH with a trailing slash, so the argument gets one
                // appended to match exactly.
                val selection = "${MediaStore.Downloads.RELATIVE_PATH} == ?"
                val selectionArgs = arrayOf(
                    "$destination/"
                )

                val files = mutableListOf<String>()

                activity.applicationContext
                    .contentResolver
                    .query(
                        MediaStore.Downloads.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY
                        ),
                        projection,
                        selection,
                        selectionArgs,
                        null
                    )?.use { cursor ->
                        val fileNameColumnIndex =
                            cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME)

                        // Rows with a null or empty display name are skipped, so they can never
                        // match an expected file name.
                        while (cursor.moveToNext()) {
                            cursor.getString(fileNameColumnIndex)?.let { fileName ->
                                if (fileName.isNotEmpty()) {
                                    files += fileName
                                }
                            }
                        }
                    }

                // The post counts as saved only if every one of its items is already in the folder
                var allExists = true

                activity
                    .mediaItems!!
                    .indices
                    .forEach { i ->
                        val assumedFileName = fileName(i)

                        // With username "u", postUrl "p" and postCode "ABCDEFGH", item 0 as an
                        // image is expected to be named "u_p_CDEFGH-0.jpg".
                        if (allExists && !files.contains(assumedFileName)) {
                            allExists = false
                        }
                    }
                allExists
            } else {
                // Without sessionStorage nothing counts as saved, so the save is always started.
                if (activity.sessionStorage != null) {
                    // Before API 29 the post likewise counts as saved only if each of its files
                    // is already in the folder.
                    activity.mediaItems!!.indices.all { i -> File(destination, fileName(i)).exists() }
                } else {
                    false
                }
            }

            // An already saved post only clears the loading state and shows an overlay; no
            // coroutine is started.
            if (alreadyExists) {
                activity.setLoading(false)
                activity.linkShareView?.showOverlayText("Post has already been saved!", false)
            } else {
                // Each coroutine gets its own fresh scope, so neither is cancelled with the
                // activity.
                CoroutineScope(Dispatchers.IO).launch(
                    block = SaveSelectedContinuation(this, destination, isSaveAndOpen)
                )

                CoroutineScope(Dispatchers.IO).launch(
                    block = ShareAnalyticsContinuation(this)
                )
            }
        }
    }

    /** The name SaveSelectedContinuation gives the post's item i. */
    private fun fileName(i: Int) = activity.username + "_" + activity.postUrl + "_" +
        activity.postCode.substring(activity.postCode.length - 6, activity.postCode.length) + "-" + i +
        (if (activity.mediaItems?.get(i)?.kind == MediaKind.VIDEO) ".mp4" else ".jpg")
}
