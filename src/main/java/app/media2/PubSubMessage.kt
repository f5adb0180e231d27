/*
 * Holds one pubsub event as an IrisMessage, keeping the raw JSON next to the publish, sender, item
 * and optional media fields taken from it.
 */
package app.media2

import org.json.JSONObject

data class PubSubMessage(
    val mtype: MessageType = MessageType.PUBSUB,
    override val json: JSONObject,
    val publishTimeMs: String,
    val topicPublishId: String,
    val doublePublish: Boolean,
    val itemId: String,
    val senderId: String,
    val timeStamp: String,
    val itemType: ShareType,
    val mediaData: MediaShareData?
) : IrisMessage {
    /**
     * Prints under the label PubSub instead of the class name, but still lists all ten constructor
     * properties in declaration order.
     */
    override fun toString(): String =
        "PubSub(mtype=$mtype, json=$json, publishTimeMs=$publishTimeMs, topicPublishId=$topicPublishId, " +
            "doublePublish=$doublePublish, itemId=$itemId, senderId=$senderId, timeStamp=$timeStamp, " +
            "itemType=$itemType, mediaData=$mediaData)"
}
