package app.storage

import android.content.Context
import java.io.File

/** The media files of the current share, under cacheDir/session (covered by the FileProvider paths). */
class SessionStorage {
    private var dir: File? = null

    fun initSessionStorage(context: Context) {
        dir = File(context.cacheDir, "session").apply { deleteRecursively(); mkdirs() }
    }

    private fun file(index: Int, isVideo: Boolean) = File(dir, if (isVideo) "video_$index.mp4" else "image_$index.jpg")

    fun saveFile(bytes: ByteArray, isVideo: Boolean, index: Int) = file(index, isVideo).writeBytes(bytes)

    fun getSessionFile(fileIndex: Int, isVideo: Boolean): File? = file(fileIndex, isVideo).takeIf { it.exists() }
}
