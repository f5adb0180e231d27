package app.media2

import org.json.JSONObject

/**
 * Common type WebBridge hands to its listener callback, carrying the message JSON.
 */
interface IrisMessage {
    val json: JSONObject
}
