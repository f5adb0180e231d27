/*
 * Posts the given login JSON to the accounts login path and returns the raw response, using
 * headers built from the client's session as it stands when the request is invoked.
 */
package app.api.request

import app.api.ApiClient
import app.instagram.endpoints.Endpoints
import app.instagram.endpoints.RequestHelper
import khttp.responses.Response
import org.json.JSONObject
import java.net.URLEncoder

class LoginRequest(
    private val client: ApiClient,
    private val loginData: JSONObject
) : () -> Response {
    override fun invoke(): Response {
        val session = client.state.session
        return khttp.post(
            Endpoints.api + "/api/v1/accounts/login/",
            headers = RequestHelper.buildHeaders(session) + ("Host" to Endpoints.api.substringAfter("://")),
            data = "signed_body=SIGNATURE." + URLEncoder.encode(loginData.toString(), "UTF-8"),
            allowRedirects = true
        )
    }
}
