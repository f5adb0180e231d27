/*
 * Sends a send_item action for the photo with upload_id uploadId to one thread, reading the thread
 * client's session at invoke time for the csrf token, device id, uuid and cookies.
 */
package app.api.request

import app.http.normalRequest
import app.instagram.endpoints.Endpoints
import app.instagram.endpoints.RequestHelper
import events.response.HttpResponse
import java.util.UUID

class ConfigurePhotoRequest(val threadApi: DirectThreadApi, val threadId: String, val uploadId: String) : () -> HttpResponse {
    override fun invoke(): HttpResponse {
        val session = threadApi.client.session
        // One fresh UUID per invoke serves as client_context, mutation_token and
        // offline_threading_id, so each call of the same object gets new values.
        val uuid = UUID.randomUUID().toString()
        return normalRequest(
            Endpoints.api + "/api/v1/direct_v2/threads/broadcast/configure_photo/",
            RequestHelper.headerBuilder.build(session),
            data = "action=send_item&is_shh_mode=0&thread_ids=[" + threadId + "]&send_attribution=inbox&client_context=" + uuid + "&_csrftoken=" + session.csrfToken() + "&device_id=" + session.deviceId() + "&mutation_token=" + uuid + "&_uuid=" + session.uuid + "&allow_full_aspect_ratio=true&upload_id=" + uploadId + "&offline_threading_id=" + uuid,
            cookies = session.cookies
        )
    }
}
