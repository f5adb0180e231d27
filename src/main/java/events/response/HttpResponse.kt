/*
 * Wraps a khttp response, exposing its status code, its body as text and its body parsed as a JSON
 * object.
 */
package events.response

import khttp.responses.Response
import org.json.JSONObject

class HttpResponse(val response: Response) {
    fun statusCode(): Int = response.statusCode
    fun text(): String = response.text
    fun json(): JSONObject = response.jsonObject
}
