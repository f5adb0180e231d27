/*
 * Turns realtime sync payloads into typed message objects, and media JSON into image, video and
 * share records. parseSyncMessages is the entry point: it cuts out the JSON between the outer
 * braces, picks a branch from marker words in the raw text, and builds MessageSync, IrisResponse
 * or PubSubMessage values. Most fields come from data[0].value, a loose "key: value," text that
 * the helpers read with extractBetween. The media helpers read structured keys instead. No state
 * is shared between calls, but in the sync branch the data array is edited before some helpers
 * read it.
 */
package app.media2

import app.log.Logger
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun extractBetween(header: String, trailer: String, input: String): String {
  try {
    // Header and trailer are used as regex patterns. The lazy group stops at the first trailer after
    // the header, and the function returns "" when nothing matches.
    val matcher: Matcher = Pattern.compile(header + "(.*?)" + trailer).matcher(input)
    // find searches anywhere in the input. Because "." does not match line terminators by default,
    // header and trailer must sit on the same line to match.
    return if (matcher.find()) {
      matcher.group(1)
    } else ""
  } catch (ex: IllegalStateException) {
    return ""
  }
}

/**
 * Returns "" unless caption is present, not null, and holds a text key. A caption value that is
 * not an object makes getJSONObject throw JSONException, which reaches the caller.
 */
fun getCaption(json: JSONObject): String {
  var caption = ""
  if (json.has("caption") && !json.isNull("caption")) {
    if (json.getJSONObject("caption").has("text")) {
      caption = json.getJSONObject("caption").getString("text")
      Logger.debugObject("System.out", "Caption: $caption")
    }
  }
  return caption
}

/**
 * Returns null when data is empty or data[0] has no value; a missing data key throws
 * JSONException. Otherwise every field is a string, and any field whose key is not found is "".
 */
fun parseItemMessage(json: JSONObject): MediaShareData? {
  var media: String
  media = if (json.getJSONArray("data").length() > 0 && (json.getJSONArray("data")[0] as JSONObject).has("value")) {
    (json.getJSONArray("data")[0] as JSONObject).getString("value")
  } else {
    ""
  }
  return when (media) {
    "" -> null
    else -> {
      // For the three share types the text is cut right after the marker, whose length is 13 in
      // each case ("media_share: " and so on). The fields below are then read from the shared
      // part, not from the outer wrapper. Other item types keep the whole text.
      val itemType = extractBetween("item_type: ", ",", media)
      if (itemType == "media_share") {
        media = media.substring(media.indexOf("media_share: ") + 13)
      } else if (itemType == "story_share") {
        media = media.substring(media.indexOf("story_share: ") + 13)
      } else if (itemType == "felix_share") {
        media = media.substring(media.indexOf("felix_share: ") + 13)
      }
      // Each field takes the first "key: ...," match in the remaining text, so the order of keys
      // in the text decides which occurrence is used.
      val postId = extractBetween("id: ", ",", media)
      val postTakenAt = extractBetween("taken_at: ", ",", media)
      val postedPk = extractBetween("pk: ", ",", media)
      // Keeps the part after the first "_", e.g. "111_222" gives "222". With no "_", indexOf is
      // -1, so the whole id is kept.
      val postOwnerString = postId.substring(postId.indexOf("_") + 1)
      val devTimestamp = extractBetween("device_timestamp: ", ",", media)
      val mediaType = extractBetween("media_type: ", ",", media)
      val postCode = extractBetween("code: ", ",", media)
      val clientCK = extractBetween("client_cache_key: ", ",", media)
      val filterType = extractBetween("filter_type: ", ",", media)
      MediaShareData(
          postTakenAt,
          postedPk,
          postId,
          postOwnerString,
          devTimestamp,
          mediaType,
          postCode,
          clientCK,
          filterType)
    }
  }
}

/**
 * Returns null unless image_versions2.candidates exists and is non-empty. The first candidate
 * gives the single image URL.
 */
fun parseImageMessage(json: JSONObject): ImageMedia? {
  var imageMedia: ImageMedia? = null
  if (json.has("image_versions2")) {
    if (json.getJSONObject("image_versions2").has("candidates")) {
      val candidatesLength = json.getJSONObject("image_versions2").getJSONArray("candidates").length()
      if (candidatesLength > 0) {
        val url =
            (json
                .getJSONObject("image_versions2")
                .getJSONArray("candidates")
                .get(0) as JSONObject)
                .getString("url")
        Logger.debugObject("System.out", "URL of Image: $url")
        var thumb: String
        // The last candidate is the thumbnail only when there are at least two. For example, three
        // candidates give url = index 0 and thumb = index 2, while one candidate leaves thumb as
        // "".
        thumb =
            if (candidatesLength > 1) (json
                .getJSONObject("image_versions2")
                .getJSONArray("candidates")
                .get(candidatesLength - 1) as JSONObject)
                .getString("url") else {
              ""
            }
        Logger.error("THUMBNAIL", "URL: $thumb")
        // thumbNailUrls holds exactly one entry, keyed by the thumbnail URL, which can be "".
        imageMedia =
            ImageMedia(
                urls = listOf(url), thumbNailUrls = linkedMapOf(Pair(thumb, MediaKind.IMAGE)), caption = getCaption(json))
      }
    }
  }
  return imageMedia
}

/**
 * The item type needs a trailing comma to match. For example, "item_type: text, ..." gives TEXT,
 * but an item_type that is the last key with no comma after it gives "" and so UNKNOWN.
 */
fun getItemType(json: JSONObject): ShareType {
  val msgArr: String =
      if (json.getJSONArray("data").length() > 0 && (json.getJSONArray("data")[0] as JSONObject).has("value")) {
        (json.getJSONArray("data")[0] as JSONObject).getString("value")
      } else {
        ""
      }
  val itemType = if (msgArr != "") extractBetween("item_type: ", ",", msgArr) else ""
  return when (itemType) {
    "media_share" -> ShareType.MEDIA_SHARE
    "felix_share" -> ShareType.FELIX_SHARE
    "media" -> ShareType.MEDIA
    "text" -> ShareType.TEXT
    "placeholder" -> ShareType.PLACEHOLDER
    "clip" -> ShareType.CLIP
    "story_share" -> ShareType.STORY_SHARE
    else -> ShareType.UNKNOWN
  }
}

/**
 * Reads media_type from the first entry of items when items exists, and otherwise from the top
 * level. Codes 1, 2 and 8 map to IMAGE, VIDEO and CAROUSEL; anything else maps to UNKNOWN.
 */
fun getMediaType(input: JSONObject): MediaKind {
  val type = MediaKind.UNKNOWN
  // When items is present but empty, or its first entry has no media_type, the top-level
  // media_type is not checked and UNKNOWN is returned.
  if (input.has("items")) {
    if (input.getJSONArray("items").length() > 0) {
      val firstItem = input.getJSONArray("items")[0] as JSONObject
      if (firstItem.has("media_type")) {
        val mediaTypeInt = firstItem.getInt("media_type")
        return when (mediaTypeInt) {
          1 -> MediaKind.IMAGE
          2 -> MediaKind.VIDEO
          8 -> MediaKind.CAROUSEL
          else -> type
        }
      }
    }
  } else if (input.has("media_type")) {
    val mediaTypeInt = input.getInt("media_type")
    return when (mediaTypeInt) {
      1 -> MediaKind.IMAGE
      2 -> MediaKind.VIDEO
      8 -> MediaKind.CAROUSEL
      else -> type
    }
  }
  return type
}

/**
 * Returns (thread id, item id), with "" for any part that cannot be found. Both parts come from
 * data[0]: the thread from path, and the item from value. A missing data key throws JSONException.
 */
fun getThreadAndItemId(json: JSONObject): Pair<String, String> {
  var itemId: String
  var thread: String
  thread =
      if (json.getJSONArray("data").length() > 0 && (json.getJSONArray("data")[0] as JSONObject).has("path")) {
        (json.getJSONArray("data")[0] as JSONObject).getString("path")
      } else {
        ""
      }
  if (thread != "") {
    // The thread id is the path segment right after "/threads/", and any later segments are cut
    // off at the next "/". A path without "/threads/" has no thread id.
    thread = if (thread.contains("/threads/")) thread.substring(thread.indexOf("/threads/") + 9) else "" // 9 is length of key
    if (thread.contains("/")) {
      thread = thread.substring(0, thread.indexOf("/"))
    }
  }
  itemId =
      if (json.getJSONArray("data").length() > 0 && (json.getJSONArray("data")[0] as JSONObject).has("value")) {
        (json.getJSONArray("data")[0] as JSONObject).getString("value")
      } else {
        ""
      }
  if (itemId != "") {
    itemId = itemId.replace("{", "")
    itemId = itemId.replace("}", "")
    // Example: "{item_id: 42, user_id: 7}" loses its braces and splits into "item_id: 42" and "
    // user_id: 7". The first entry gives "42".
    val arr = itemId.split(",")
    for (item in arr) {
      if (item.contains("item_id:")) {
        // Skipping 9 characters passes "item_id:" plus the one space after it.
        itemId = item.substring(item.indexOf("item_id:") + 9)
        break
      }
      // The item id is reset after every entry that does not match, so it stays empty when no entry
      // holds "item_id:".
      itemId = ""
    }
  }
  return Pair(thread, itemId)
}

/**
 * Reads the text between "timestamp: " and the next "," in data[0].value. It returns "" when value
 * is absent or empty.
 */
fun getTimestamp(json: JSONObject): String {
  var msgArr: String
  msgArr =
      if (json.getJSONArray("data").length() > 0 && (json.getJSONArray("data")[0] as JSONObject).has("value")) {
        (json.getJSONArray("data")[0] as JSONObject).getString("value")
      } else {
        ""
      }
  return if (msgArr != "") {
    extractBetween("timestamp: ", ",", msgArr)
  } else ""
}

/**
 * Returns null for empty input, input without both "{" and "}", mixed or unknown markers, and
 * PINGER. Otherwise it returns a list built by the branch chosen from the markers.
 */
fun parseSyncMessages(input: String): List<IrisMessage>? {
  var result: List<IrisMessage>? = null
  if (input.isNotEmpty()) {
    if (input.contains("{") && input.contains("}"))
        result =
            run {
              // temp runs from the first "{" to the last "}", so any text outside the outermost
              // braces is dropped.
              val temp = input.substring(input.indexOf("{"), input.lastIndexOf("}") + 1)
              // The next three steps count how many of the three marker words appear. For example,
              // text containing both ig_message_sync and pubsub gives 1, then 1, then 2, which
              // makes it MIXED.
              val startIndex = if (input.contains("ig_message_sync")) 1 else 0
              val bounds = if (input.contains("ig_sub_iris_response")) startIndex + 1 else startIndex
              val type =
                  when {
                    input.contains("pubsub") -> bounds + 1
                    else -> bounds
                  }
              val messageType =
                  when {
                    (type > 1) -> MessageType.MIXED
                    input.contains("ig_message_sync") -> MessageType.IG_MESSAGE_SYNC
                    input.contains("ig_sub_iris_response") -> MessageType.IG_SUB_IRIS_RESPONSE
                    input.contains("pubsub") -> MessageType.PUBSUB
                    else -> MessageType.UNKNOWN
                  }
              Logger.debugObject("System.out", "Type : $messageType New Temp : $temp")
              // PINGER is never chosen above, but it is listed so the when covers every
              // MessageType.
              when (messageType) {
                MessageType.IG_MESSAGE_SYNC -> {
                  // Wrapping temp in brackets lets several comma-separated objects parse as one
                  // array. For example, "{..},{..}" yields two elements, and each element becomes
                  // one MessageSync.
                  val tempAr = JSONArray("[$temp]")
                  val ones: MutableList<IrisMessage> = ArrayList()
                  for (i in 0 until tempAr.length()) {
                    Logger.debugObject("System.out", "MESS MULTUPLE: $i " + tempAr[i].toString())
                    val message: String = tempAr[i].toString()
                    Logger.debugObject("System.out", "MESS LAST: $i " + message.substring(message.length - 10))
                    val jsonObject = JSONObject(tempAr[i].toString())
                    val threadAndItemId = getThreadAndItemId(jsonObject)
                    val op =
                        if (jsonObject.getJSONArray("data").length() > 0) {
                          // With more than one data entry, entries whose op is not "add" are
                          // removed. Entries without an op key are kept. arr is the array stored
                          // inside jsonObject, so the removal also changes the json saved in
                          // MessageSync.
                          if (jsonObject.getJSONArray("data").length() > 1) {
                            val arr: JSONArray = jsonObject.getJSONArray("data")
                            // drop entries whose op is not "add"
                            for (j in arr.length() - 1 downTo 0 step 1) {
                              val jObj = arr[j] as JSONObject
                              if (jObj.has("op")) {
                                if (jObj["op"] == "add") {
                                  jObj.getString("op")
                                } else {
                                  arr.remove(j)
                                }
                              }
                            }
                            // An empty array after filtering gives an op of "". Otherwise op comes
                            // from the first remaining entry, and getString throws JSONException
                            // if that entry has no op.
                            if (arr.length() == 0) {
                              ""
                            } else {
                              (jsonObject
                                  .getJSONArray("data")[0] as JSONObject)
                                  .getString("op")
                            }
                          } else {
                            (jsonObject.getJSONArray("data")[0] as JSONObject).getString("op")
                          }
                        } else "" // Operation done to msg
                    // Nothing in this branch catches JSONException, so a missing event or seq_id
                    // key ends the whole call with that exception.
                    val eventType = jsonObject.getString("event") // Type of response
                    val threadId = threadAndItemId.first // Thread Id
                    val itemId = threadAndItemId.second // Message Id
                    // The thread and item id above were read before filtering. The user id,
                    // timestamp, item type and share data below read data[0] after filtering.
                    val messageUserId = getUserId(jsonObject)
                    val timeStamp = getTimestamp(jsonObject)
                    val itemType = getItemType(jsonObject)
                    val seqId = jsonObject.getString("seq_id")
                    val mediaData = parseItemMessage(jsonObject)

                    val item =
                        MessageSync(
                            json = jsonObject,
                            event = eventType,
                            operation = op,
                            threadId = threadId,
                            itemId = itemId,
                            senderId = messageUserId,
                            timeStamp = timeStamp,
                            itemType = itemType,
                            seqId = seqId,
                            mediaData = mediaData)
                    ones.add(item)
                  }
                  ones.toList()
                }
                MessageType.IG_SUB_IRIS_RESPONSE -> {
                  var returnVal: List<IrisMessage> = emptyList()
                  try {
                    // Parsing starts at the "succeeded" object, and any text before it is ignored;
                    // without one the whole text is parsed. Any missing key throws JSONException
                    // and leaves the empty list.
                    val json = JSONObject(temp.substring(temp.indexOf("{\"succeeded\"").coerceAtLeast(0)))
                    val succeeded = json.getBoolean("succeeded")
                    val seqId = json.getString("seq_id")
                    val errorType = json.getString("error_type")
                    val errorMessage = json.getString("error_message")
                    val subscribedAt = json.getString("subscribed_at_ms")
                    val latestSeqId = json.getString("latest_seq_id")
                    returnVal =
                        listOf(
                            IrisResponse(
                                json = json,
                                success = succeeded,
                                seqId = seqId,
                                errorType = errorType,
                                errorMessage = errorMessage,
                                subscribedAt = subscribedAt,
                                latestSeqId = latestSeqId))
                  } catch (e: JSONException) {
                    e.printStackTrace()
                  }
                  returnVal
                }
                MessageType.PUBSUB -> {
                  var returnVal: List<IrisMessage> = emptyList()
                  try {
                    val jsonText: String
                    // start at the publish_metadata object when it is present
                    jsonText =
                        if (temp.contains("{\"publish_metadata\"")) {
                          temp.substring(temp.indexOf("{\"publish_metadata\""))
                        } else temp
                    val jsonObject = JSONObject(jsonText)
                    // doublePublish is read from data as an object first, then from data[0] as an
                    // array. It falls back to false when both reads fail, including when the array
                    // is empty.
                    val doubled =
                        try {
                          jsonObject.getJSONObject("data").getBoolean("doublePublish")
                        } catch (e: JSONException) {
                          try {
                            (jsonObject
                                .getJSONArray("data")[0] as JSONObject)
                                .getBoolean("doublePublish")
                          } catch (e1: JSONException) {
                            false
                          }
                        }
                    val publishTime = jsonObject.getJSONObject("publish_metadata").getString("publish_time_ms")
                    val topicId = jsonObject.getJSONObject("publish_metadata").getString("topic_publish_id")
                    // These helpers read data as an array. When data is an object they throw
                    // JSONException, and the branch returns the empty list.
                    val threadAndItemId = getThreadAndItemId(jsonObject)
                    val itemId = threadAndItemId.second // Message Id
                    val messageUserId = getUserId(jsonObject)
                    val itemType = getItemType(jsonObject)
                    val timeStamp = getTimestamp(jsonObject)
                    val mediaData = parseItemMessage(jsonObject)
                    returnVal =
                        listOf(
                            PubSubMessage(
                                json = jsonObject,
                                doublePublish = doubled,
                                publishTimeMs = publishTime,
                                topicPublishId = topicId,
                                itemId = itemId,
                                senderId = messageUserId,
                                timeStamp = timeStamp,
                                itemType = itemType,
                                mediaData = mediaData))
                    returnVal
                  } catch (e: JSONException) {
                    e.printStackTrace()
                    returnVal
                  }
                }
                // Mixed input is not split into its parts, so the whole call returns null.
                MessageType.MIXED -> {
                  null
                }
                MessageType.UNKNOWN -> null
                MessageType.PINGER -> null
              }
            }
  }
  return result
}

/**
 * Returns the text between "user_id: " and the next "," in data[0].value, or "" when the value is
 * absent or has no match.
 */
fun getUserId(json: JSONObject): String {
  var msgArr =
      if (json.getJSONArray("data").length() > 0 && (json.getJSONArray("data")[0] as JSONObject).has("value")) {
        (json.getJSONArray("data")[0] as JSONObject).getString("value")
      } else {
        ""
      }
  if (msgArr != "") {
    msgArr = extractBetween("user_id: ", ",", msgArr)
  }
  return msgArr
}

/**
 * Returns null unless video_versions exists and is non-empty. The first version gives the URL,
 * height and width.
 */
fun parseVideoMessage(json: JSONObject): VideoMedia? {
  var videoMedia: VideoMedia? = null
  if (json.has("video_versions")) {
    if (json.getJSONArray("video_versions").length() > 0) {
      val videovers = json.getJSONArray("video_versions")[0] as JSONObject
      val url = videovers.getString("url")
      // image_versions2.candidates must exist here, or JSONException is thrown to the caller. With
      // at least one candidate, the last one becomes the thumbnail.
      val largeThumbLen =
          json
              .getJSONObject("image_versions2")
              .getJSONArray("candidates")
              .length()
      val thumb =
          if (largeThumbLen > 0) {
            (json
                .getJSONObject("image_versions2")
                .getJSONArray("candidates")[largeThumbLen - 1] as JSONObject)
                .getString("url")
          } else {
            ""
          }
      val mediaThumbnail = linkedMapOf(Pair(thumb, MediaKind.VIDEO))
      Logger.error("THUMBNAIL", "URL: $thumb")
      var videoHeight: String
      videoHeight = videovers.getString("height")
      var videoWidth: String
      videoWidth = videovers.getString("width")
      // Example: a manifest holding <Period duration="PT0H0M12.500S"> gives "12.500". A manifest
      // without that form gives "". With no manifest at all, the value is "30.000".
      val videoDuration =
          when {
            json.has("video_dash_manifest") -> {
              val xmlResponse = json.getString("video_dash_manifest")
              extractBetween("<Period duration=\"PT0H0M", "S\">", xmlResponse)
            }
            else -> "30.000"
          }
      // video_duration, when present, takes priority over the value from the manifest.
      val durationReal =
          when {
            json.has("video_duration") -> json.getString("video_duration")
            else -> {
              videoDuration
            }
          }
      Logger.debugObject(
          "System.out",
          "runtime: $durationReal height: $videoHeight width: $videoWidth")
      Logger.debugObject("System.out", "URL of Video: $url")
      videoMedia =
          VideoMedia(
              urls = listOf(url),
              thumbNailUrls = mediaThumbnail,
              caption = getCaption(json),
              height = videoHeight,
              width = videoWidth,
              runTime = durationReal)
    }
  }
  return videoMedia
}
