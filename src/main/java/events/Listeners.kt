/*
 * Holds one process-wide list of callbacks that each take an HttpResponse.
 */
package events

import events.response.HttpResponse

object Listeners
{
    val listeners = ArrayList<(HttpResponse) -> Unit>()
}
