package app.api.request

import app.http.normalRequest
import app.instagram.endpoints.Endpoints
import app.instagram.endpoints.RequestHelper
import events.response.HttpResponse
import java.util.UUID

/**
 * Sends the finished video upload uploadId into the thread, as ConfigurePhotoRequest does for photos.
 */
class ConfigureVideoRequest(val threadApi: DirectThreadApi, val threadId: String, val uploadId: String) : () -> HttpResponse {
    override fun invoke(): HttpResponse {
        val session = threadApi.client.session
        val uuid = UUID.randomUUID().toString()
        return normalRequest(
            Endpoints.api + "/api/v1/direct_v2/threads/broadcast/configure_video/",
            RequestHelper.headerBuilder.build(session),
            data = "action=send_item&is_shh_mode=0&thread_ids=[" + threadId + "]&send_attribution=inbox&client_context=" + uuid + "&_csrftoken=" + session.csrfToken() + "&device_id=" + session.deviceId() + "&mutation_token=" + uuid + "&_uuid=" + session.uuid + "&upload_id=" + uploadId + "&video_result=&offline_threading_id=" + uuid,
            cookies = session.cookies
        )
    }
}
