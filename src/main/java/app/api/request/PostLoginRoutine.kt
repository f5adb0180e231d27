/*
 * Runs a timeline request through catchingRequest after login and sorts the outcome into three
 * cases: an HTTP error, a success with an empty item list, or a caught exception.
 */
package app.api.request

import api.error.ApiException
import app.api.ApiClient
import app.http.catchingRequest
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

class PostLoginRoutine(private val client: ApiClient) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val (response, exception) = catchingRequest(TimelineRequest(client))
        // The outcome is built here but not passed on.
        if (response != null) {
            // Any status other than exactly 200, including other 2xx codes, counts as an error.
            if (response.statusCode != 200) {
                val error = ApiException(response.statusCode, response.text)
            } else {
                val items = JSONArray()
            }
        } else {
            // If neither a response nor an exception is set, !! throws NullPointerException.
            val error = exception!!
        }
    }
}
