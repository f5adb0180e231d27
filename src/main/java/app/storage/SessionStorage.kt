package app.storage

import android.content.Context
import java.io.File

/** The media files of the current share, under cacheDir/session (covered by the FileProvider paths). */
class SessionStorage {
    private var dir: File? = null

    fun initSessionStorage(context: Context) {
        dir = File(context.cacheDir, "session").apply { deleteRecursively(); mkdirs() }
    }

    private fun file(index: Int, prefix: Boolean) = File(dir, if (prefix) "video_$index.mp4" else "image_$index.jpg")

    fun saveFile(bytes: ByteArray, prefix: Boolean, index: Int) = file(index, prefix).writeBytes(bytes)

    fun getSessionFile(fileIndex: Int, prefix: Boolean): File? = file(fileIndex, prefix).takeIf { it.exists() }
}
