package api.error

import org.json.JSONObject

/**
 * Extends Exception, so the message passed up is the JSON text built below.
 */
class ApiException(
    val statusCode: Int,
    val statusMessage: String,
    override val cause: Throwable? = null
) : Exception(
    // The message is a JSON object holding the status code and message
    JSONObject().run {
        put("status_code", statusCode)
        put("message", statusMessage)
        toString()
    },
    cause
)
{
    companion object
}
