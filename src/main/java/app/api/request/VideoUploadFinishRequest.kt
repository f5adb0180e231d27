/*
 * Sends the upload-finish call for a video and returns the raw response. The signed body is built
 * by hand from session ids, the device's build fields, and the media's size and run time. The
 * uploader supplies the client whose session provides both the headers and the ids, and uploadId
 * must name the upload being finished.
 */
package app.api.request

import android.os.Build
import app.instagram.endpoints.Endpoints
import app.instagram.endpoints.RequestHelper
import khttp.responses.Response
import app.media2.VideoMedia

class VideoUploadFinishRequest(
    private val uploader: MediaUploader,
    private val media: VideoMedia,
    private val uploadId: String
) : () -> Response {
    override fun invoke(): Response {
        // The session is read once, so the headers and every body field come from the same session
        // object.
        val session = uploader.client.state.session
        // android_version, length, width and height are written as bare JSON numbers, and every
        // other value is quoted. runTime fills both the top-level length and the single clip's
        // length.
        return khttp.post(
            Endpoints.api + "/api/v1/media/upload_finish/",
            params = mapOf("video" to "1"),
            headers = RequestHelper.buildHeaders(session),
            data = "signed_body=SIGNATURE.{\"filter_type\":\"0\",\"timezone_offset\":\"0\",\"_csrftoken\":\"" +
                    session.csrfToken() +
                    "\",\"source_type\":\"4\",\"video_result\":\"\",\"_uid\":\"" +
                    session.uid +
                    "\",\"device_id\":\"" +
                    session.deviceId() +
                    "\",\"_uuid\":\"" +
                    session.uuid +
                    "\",\"upload_id\":\"" +
                    uploadId +
                    "\",\"device\":{\"manufacturer\":\"" +
                    Build.MANUFACTURER +
                    "\",\"model\":\"" +
                    Build.MODEL +
                    "\",\"android_version\":" +
                    Build.VERSION.SDK_INT +
                    ",\"android_release\":\"" +
                    Build.VERSION.RELEASE +
                    "\"},\"length\":" +
                    media.runTime +
                    ",\"clips\":[{\"length\":" +
                    media.runTime +
                    ",\"source_type\":\"4\"}],\"extra\":{\"source_width\":" +
                    media.width +
                    ",\"source_height\":" +
                    media.height +
                    "},\"audio_muted\":false,\"poster_frame_index\":0}"
        )
    }
}
