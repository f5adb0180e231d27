package app.http

import api.error.ApiException
import events.response.HttpResponse
import java.io.ByteArrayInputStream

/**
 * POSTs data (a ByteArray is sent as raw bytes); headers with null values are left out.
 */
fun normalRequest(
    url: String, headers: Map<String, String?>, params: Map<String, String> = emptyMap(),
    data: Any? = null, cookies: Map<String, String>? = null
): HttpResponse = HttpResponse(khttp.post(url, headers.filterValues { it != null }.mapValues { it.value!! }, params,
    if (data is ByteArray) ByteArrayInputStream(data) else data, cookies = cookies))

/**
 * Runs block and returns its result, or the exception it threw wrapped in an ApiException.
 */
fun <T> catchingRequest(block: () -> T): Pair<T?, ApiException?> = try {
    Pair(block(), null)
} catch (e: Exception) {
    Pair(null, ApiException(-1, e.toString(), e))
}
