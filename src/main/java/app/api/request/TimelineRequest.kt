package app.api.request

import app.api.ApiClient
import app.instagram.endpoints.Endpoints
import app.instagram.endpoints.RequestHelper
import khttp.responses.Response

class TimelineRequest(val client: ApiClient) : () -> Response {
    override fun invoke(): Response {
        val session = client.session
        return khttp.post(
            Endpoints.api + "/api/v1/feed/timeline/",
            headers = RequestHelper.buildHeaders(session),
            data = "_csrftoken=" + session.csrfToken() + "&_uuid=" + session.uuid + "&device_id=" + session.deviceId() + "&reason=cold_start_fetch",
            cookies = session.cookies
        )
    }
}
