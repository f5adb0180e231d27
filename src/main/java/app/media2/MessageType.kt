/*
 * Lists the message kinds, each with the string tag held in value.
 */
package app.media2

enum class MessageType(val value: String) {
    IG_SUB_IRIS_RESPONSE("ig_sub_iris_response"),
    IG_MESSAGE_SYNC("ig_message_sync"),
    PUBSUB("pubsub"),
    MIXED("mixed"),
    UNKNOWN(""),
    PINGER("PINGER")
}
