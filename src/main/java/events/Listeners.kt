package events

import events.http.HttpResponse

object Listeners
{
    // One shared, unsynchronized list of callbacks, each taking an HttpResponse.
    val listeners = ArrayList<(HttpResponse) -> Unit>()
}
