/*
 * Sends data to a challenge path under /api/v1, building headers from the login session current
 * when invoke runs; unlike AuthenticatedChallengeRequest, no cookies are passed.
 */
package app.api.request

import app.http.normalRequest
import app.instagram.endpoints.Endpoints
import app.instagram.endpoints.RequestHelper
import events.response.HttpResponse

class ChallengeRequest(val loginApi: LoginApi, val challengePath: String, val data: String) : () -> HttpResponse {

    override fun invoke(): HttpResponse {
        val session = loginApi.apiState.session
        return normalRequest(
            Endpoints.api + String.format("/api/v1%s", challengePath),
            RequestHelper.headerBuilder.build(session),
            data = data
        )
    }
}
