/*
 * Sends data to the two-factor login endpoint with headers built from the login session at invoke
 * time; unlike AuthenticatedChallengeRequest, no cookies argument is passed.
 */
package app.api.request

import app.http.normalRequest
import app.instagram.endpoints.Endpoints
import app.instagram.endpoints.RequestHelper
import events.response.HttpResponse

class TwoFactorLoginRequest(val loginApi: LoginApi, val data: String) : () -> HttpResponse {
    override fun invoke(): HttpResponse {
        val session = loginApi.apiState.session
        return normalRequest(
            Endpoints.api + "/api/v1/accounts/two_factor_login",
            RequestHelper.headerBuilder.build(session),
            data = data
        )
    }
}
