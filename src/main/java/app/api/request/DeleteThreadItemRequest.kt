package app.api.request

import app.http.normalRequest
import app.instagram.endpoints.Endpoints
import app.instagram.endpoints.RequestHelper
import events.response.HttpResponse

/**
 * itemId is placed in the path. The csrf token and uuid are read from the session when
 * invoked, not when constructed.
 */
class DeleteThreadItemRequest(val threadApi: DirectThreadApi, val threadId: String, val itemId: String) : () -> HttpResponse {
    override fun invoke(): HttpResponse {
        val session = threadApi.client.session
        return normalRequest(
            Endpoints.api + String.format("/api/v1/direct_v2/threads/%s/items/%s/delete/", threadId, itemId),
            RequestHelper.headerBuilder.build(session),
            data = "is_shh_mode=0&send_attribution=inbox&_csrftoken=" + session.csrfToken() + "&_uuid=" + session.uuid,
            cookies = session.cookies
        )
    }
}
