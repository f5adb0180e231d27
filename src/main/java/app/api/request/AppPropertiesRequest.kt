/*
 * Performs a plain GET on the config endpoint and returns the raw response, sending no session
 * headers.
 */
package app.api.request

import app.instagram.endpoints.Endpoints
import khttp.responses.Response

class AppPropertiesRequest : () -> Response {
    override fun invoke(): Response =
        khttp.get(Endpoints.config)
}
