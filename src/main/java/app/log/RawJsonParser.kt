package app.log

import org.json.JSONException
import org.json.JSONObject

/*
 Input: {"media":{"media_type":1, "id": 40... "user": {"pk": "247...", "profile_pic": "http:...", "profile_name": "..."}}}
 Output: {"media_type":1, "id": 40... "user": {"pk": "247...", "profile_pic": "http:...", "profile_name": "..."}}

 */
class RawJsonParser {

    companion object {

        /**
         * Returns the first brace-balanced object after the first key": in raw. JSONObject throws
         * if that text is not valid JSON.
         */
        @Throws(JSONException::class)
        fun parseJsonForKey(raw: String, key: String): JSONObject? {

            var depth = 0
            var chars: CharArray
            var parsingJson = false
            if (raw.isNotEmpty()) {

                if (raw.contains(key + "\":")) {

                    val jsonRawString = raw.substring(raw.indexOf(key + "\":") + (key + "\":").length)
                    chars = jsonRawString.toCharArray()
                    val len = chars.size
                    // Example: with key media and raw {"media":{"a":{}}}, depth goes 1, 2, 1, 0
                    // and {"a":{}} is returned.
                    for (pos in 0 until len) {
                        if (chars[pos] == '{') {
                            ++depth
                            parsingJson = true
                        }
                        // Braces inside string values are counted too.
                        if (chars[pos] == '}') {
                            --depth
                        }
                        // parsingJson stops text before the first brace from ending the scan at
                        // depth 0.
                        if (depth == 0 && parsingJson) {
                            Logger.error("UpSon", "parseJsonFromRawString: FOUND: ${jsonRawString.substring(0..pos)}")
                            return JSONObject(jsonRawString.substring(0..pos))
                        }
                    }

                } else {
                    Logger.error("UpSon", "parseJsonFromRawString: KEY PRESENT! FOUND NOTHING")
                    return null
                }
            }

            // Also reached for empty raw and when no object closes.
            Logger.error("UpSon", "parseJsonFromRawString: NO KEY! FOUND NOTHING")
            return null

        }

    }

}
