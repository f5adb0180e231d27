/*
 * Wraps a raw JSON payload as an IrisMessage whose type defaults to PINGER.
 */
package app.media2

import org.json.JSONObject

data class PingerMessage(
    val mtype: MessageType = MessageType.PINGER,
    override val json: JSONObject
) : IrisMessage
