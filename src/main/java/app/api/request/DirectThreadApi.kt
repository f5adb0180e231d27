package app.api.request

import api.error.ApiException
import app.api.ApiClient
import app.callback.ImageLoaderCallback
import app.http.catchingRequest
import app.media2.VideoMedia
import app.result.AuthResult.JsonResult
import events.response.HttpResponse

/**
 * Direct-message threads: send a photo or video into a thread, delete an item, read the inbox and
 * thread pages. Every call blocks.
 */
class DirectThreadApi(val client: ApiClient) {
    val uploader = MediaUploader(client)

    /** Uploads the photo, then configures it into the thread unless proceed() says no (null). */
    fun sendPhoto(threadId: String, url: String, callback: ImageLoaderCallback?, proceed: () -> Boolean = { true }): JsonResult? =
        when (val upload = uploader.uploadPhoto(url, callback)) {
            is JsonResult.Success -> if (!proceed()) null else result { ConfigurePhotoRequest(this, threadId, upload.json.getString("upload_id"))() }
            is JsonResult.Failure -> upload
        }

    /** Uploads and finishes the video, then configures it into the thread unless proceed() says no (null). */
    fun sendVideo(threadId: String, media: VideoMedia, callback: ImageLoaderCallback?, proceed: () -> Boolean = { true }): JsonResult? {
        val uploadId = System.currentTimeMillis().toString()
        val upload = uploader.uploadVideo(media, uploadId, callback)
        if (upload is JsonResult.Failure) return upload
        val finish = result { HttpResponse(VideoUploadFinishRequest(uploader, media, uploadId)()) }
        if (finish is JsonResult.Failure) return finish
        if (!proceed()) return null
        return result { ConfigureVideoRequest(this, threadId, uploadId)() }
    }

    fun deleteItem(threadId: String, itemId: String) = result { DeleteThreadItemRequest(this, threadId, itemId)() }

    fun fetchInbox() = result { client.get("/api/v1/direct_v2/inbox/") }

    /** Items newest first; cursor (thread.oldest_cursor of the page before) gives the older page. */
    fun fetchThreadPage(threadId: String, cursor: String? = null) =
        result { client.get("/api/v1/direct_v2/threads/$threadId/", if (cursor == null) emptyMap() else mapOf("cursor" to cursor)) }

    private fun result(request: () -> HttpResponse): JsonResult {
        val (response, exception) = catchingRequest(request)
        response ?: return JsonResult.Failure(exception!!)
        return if (response.statusCode() == 200) JsonResult.Success(response.json())
        else JsonResult.Failure(ApiException(response.statusCode(), response.text()))
    }
}
