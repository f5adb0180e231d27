package app.media2

import android.webkit.JavascriptInterface
import app.log.Logger
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

class WebBridge {

    var listener: ((IrisMessage) -> Unit)? = null

    /**
     * Runs on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    fun onMessage(input: String) {
        // Removes each \" pair entirely and unescapes \/ to /.
        val useableJson: String = input.replace("\\\"", "").replace("\\/", "/")
        // log the payload in chunks of 200 characters
        var buffer: String = useableJson
        while (buffer.length >= 200) {
            Logger.info("WebLoader", "onMessage: ${buffer.substring(0, 200)}")
            buffer = buffer.substring(200)
        }
        Logger.info("WebLoader", "onMessage: $buffer")


        // Input with no { past index 0, even one starting with {, is treated as a ping.
        if (useableJson.indexOf("{") > 0) {
            val parsedList: ArrayList<IrisMessage> = ArrayList<IrisMessage>()
            val positionMsgSync: Int = useableJson.indexOf("ig_message_sync")
            val positionSubIrisResponse: Int = useableJson.indexOf("ig_sub_iris_response")
            val posisitonPubSub: Int = useableJson.indexOf("pubsub")

            // first, last and middle marker position; the payload is split at each of them
            val position0: Int = min(positionMsgSync, min(positionSubIrisResponse, posisitonPubSub))
            val position1: Int = max(positionMsgSync, max(positionSubIrisResponse, posisitonPubSub))
            // Median marker. E.g. sync 10, iris -1, pubsub 40 gives position0 -1, position2 10,
            // position1 40, so only 10..40 and 40.. are parsed.
            val position2: Int = max(min(positionMsgSync, positionSubIrisResponse), min(max(positionMsgSync, positionSubIrisResponse), posisitonPubSub))


            if (position0 != -1 && position2 != -1) {
                val currentMessages: String = useableJson.substring(position0, position2)
                parsedList.addAll(parseSyncMessages(currentMessages)!!)
            }

            if (position2 != -1 && position1 != -1) {
                val currentMessages: String = useableJson.substring(position2, position1)
                parsedList.addAll(parseSyncMessages(currentMessages)!!)
            }

            if (position1 != -1) {
                val currentMessages: String = useableJson.substring(position1)
                parsedList.addAll(parseSyncMessages(currentMessages)!!)
            }
            parsedList.filterNotNull().forEach { irisMessage: IrisMessage -> listener?.invoke(irisMessage) }
        } else {
            // Wraps the raw input, not the cleaned string.
            listener?.invoke(PingerMessage(json = JSONObject().put("msg", input)))
        }
    }
}
