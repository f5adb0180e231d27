package app.instagram.endpoints

import app.api.Session
import khttp.responses.Response

object InstagramSyncRequests {
    fun fetchTokenResult(session: Session): Response = khttp.get(
        Endpoints.api + "/api/v1/zr/token/result/", RequestHelper.buildHeaders(session),
        mapOf("device_id" to session.deviceId(), "custom_device_id" to session.uuid, "fetch_reason" to "token_expired"),
        cookies = session.cookies
    )
}
