/*
 * Carries the raw JSON of a reply to an iris subscription, with its success flag, error details
 * and sequence ids.
 */
package app.media2

import org.json.JSONObject

data class IrisResponse(
    val mtype: MessageType = MessageType.IG_SUB_IRIS_RESPONSE,
    override val json: JSONObject,
    val success: Boolean,
    val seqId: String,
    val errorType: String,
    val errorMessage: String,
    val subscribedAt: String,
    val latestSeqId: String,
) : IrisMessage
