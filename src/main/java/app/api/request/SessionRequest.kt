/*
 * Calls fetchTokenResult with the client's session, reading that session on each call so every
 * invocation uses the current one.
 */
package app.api.request

import app.api.ApiClient
import app.instagram.endpoints.InstagramSyncRequests
import khttp.responses.Response

class SessionRequest(private val client: ApiClient) : () -> Response {
    override fun invoke(): Response = InstagramSyncRequests.fetchTokenResult(client.state.session)
}
