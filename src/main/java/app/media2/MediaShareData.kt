/*
 * Holds a shared post's ids, owner, timestamps, type, code, cache key and filter, all as strings.
 */
package app.media2

data class MediaShareData(
    val takenAt: String,
    val pk: String,
    val id: String,
    val postOwnerId: String,
    val deviceTimeStamp: String,
    val mediaType: String,
    val postCode: String,
    val clientCacheKey: String,
    val filterType: String,
)
