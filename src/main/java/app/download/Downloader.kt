package app.download

import app.api.Session
import app.instagram.endpoints.RequestHelper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking GET downloads. Progress comes from Content-Length; on failure onError gets the status
 * (or -1) and the result is empty.
 */
class Downloader {
    fun download(url: String?, withFingerPrint: Boolean, listener: DownloadListener): ByteArray {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            if (withFingerPrint) Session().let {
                connection.setRequestProperty("user-agent", RequestHelper.headerBuilder.userAgent(it.deviceInfo(), it.appInfo()))
            }
            val status = connection.responseCode
            if (status != 200) {
                listener.onError(status)
                return ByteArray(0)
            }
            val length = connection.contentLengthLong
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            connection.inputStream.use {
                while (true) {
                    val n = it.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    if (length > 0) listener.onProgress(out.size().toDouble() / length)
                }
            }
            val bytes = out.toByteArray()
            listener.onComplete(status, bytes)
            return bytes
        } catch (e: Exception) {
            listener.onError(-1)
            return ByteArray(0)
        }
    }

    /** Downloads each url in turn; one onComplete at the end, or stops at the first error. */
    fun downloadMulti(urls: List<String>?, withFingerPrint: Boolean, listener: DownloadListener): List<ByteArray> {
        val list = ArrayList<ByteArray>()
        val count = urls?.size ?: 0
        for ((i, url) in urls.orEmpty().withIndex()) {
            var failed = false
            list.add(download(url, withFingerPrint, object : DownloadListener {
                override fun onProgress(progress: Double) = listener.onProgress((i + progress) / count)
                override fun onComplete(code: Int, data: ByteArray) = Unit
                override fun onError(code: Int) {
                    failed = true
                    listener.onError(code)
                }
            }))
            if (failed) return list
        }
        listener.onComplete(count, ByteArray(0))
        return list
    }
}
