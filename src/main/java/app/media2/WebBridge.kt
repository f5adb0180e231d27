/*
 * Takes message strings from page JavaScript, strips escaped quotes and slash escapes, and logs
 * the text in 200-character pieces. Text with a '{' past its first character is cut at the sync,
 * iris-response and pubsub markers, and each piece goes through parseSyncMessages. The resulting
 * messages reach listener in marker order. Any other input reaches listener as one PingerMessage.
 */
package app.media2

import android.webkit.JavascriptInterface
import app.log.Logger
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

class WebBridge {

    var listener: ((IrisMessage) -> Unit)? = null

    @JavascriptInterface
    fun onMessage(input: String) {
        // Drops each backslash-quote pair outright, not just the backslash, so escaped quotes
        // vanish from the text.
        val useableJson: String = input.replace("\\\"", "").replace("\\/", "/")
        // log the payload in chunks of 200 characters
        var buffer: String = useableJson
        // The loop leaves fewer than 200 characters, which are logged after it; e.g. 450
        // characters log as 200, 200 and 50.
        while (buffer.length >= 200) {
            Logger.info("WebLoader", "onMessage: ${buffer.substring(0, 200)}")
            buffer = buffer.substring(200)
        }
        Logger.info("WebLoader", "onMessage: $buffer")


        if (useableJson.indexOf("{") > 0) {
            val parsedList: ArrayList<IrisMessage> = ArrayList<IrisMessage>()
            val positionMsgSync: Int = useableJson.indexOf("ig_message_sync")
            val positionSubIrisResponse: Int = useableJson.indexOf("ig_sub_iris_response")
            val positionPubSub: Int = useableJson.indexOf("pubsub")

            // first, last and middle marker position; the payload is split at each of them
            val firstPosition: Int = min(positionMsgSync, min(positionSubIrisResponse, positionPubSub))
            val lastPosition: Int = max(positionMsgSync, max(positionSubIrisResponse, positionPubSub))
            // Median marker. E.g. sync 10, iris -1, pubsub 40 gives firstPosition -1,
            // middlePosition 10, lastPosition 40, so only 10..40 and 40.. are parsed.
            val middlePosition: Int = max(min(positionMsgSync, positionSubIrisResponse), min(max(positionMsgSync, positionSubIrisResponse), positionPubSub))


            // Each piece runs from one marker to the next, so pieces never overlap, and a missing
            // marker (-1) skips its piece.
            if (firstPosition != -1 && middlePosition != -1) {
                val currentMessages: String = useableJson.substring(firstPosition, middlePosition)
                parsedList.addAll(parseSyncMessages(currentMessages)!!)
            }

            if (middlePosition != -1 && lastPosition != -1) {
                val currentMessages: String = useableJson.substring(middlePosition, lastPosition)
                parsedList.addAll(parseSyncMessages(currentMessages)!!)
            }

            if (lastPosition != -1) {
                val currentMessages: String = useableJson.substring(lastPosition)
                parsedList.addAll(parseSyncMessages(currentMessages)!!)
            }
            // Nulls are dropped, and nothing is delivered while listener is null.
            parsedList.filterNotNull().forEach { irisMessage: IrisMessage -> listener?.invoke(irisMessage) }
        } else {
            // The original input, not the cleaned copy, goes under the key msg.
            listener?.invoke(PingerMessage(json = JSONObject().put("msg", input)))
        }
    }
}
