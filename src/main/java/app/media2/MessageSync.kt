/*
 * Holds one parsed message-sync event as an IrisMessage, keeping the raw JSON next to the thread,
 * item, sender, sequence and optional media fields taken from it.
 */
package app.media2

import org.json.JSONObject

data class MessageSync(
    val mtype: MessageType = MessageType.IG_MESSAGE_SYNC,
    override val json: JSONObject,
    val event: String,
    val operation: String,
    val threadId: String,
    val itemId: String,
    val senderId: String,
    val timeStamp: String,
    val itemType: ShareType,
    val seqId: String,
    val mediaData: MediaShareData?
) : IrisMessage
