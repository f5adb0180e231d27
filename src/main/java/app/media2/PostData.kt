/*
 * Carries one post's metadata, its optional MediaItem, the owner's Profile and a Long
 * processedTimeOnDevice, with all other fields kept as strings.
 */
package app.media2

import api.model.Profile

data class PostData(
    val takenAt: String,
    val pk: String,
    val id: String,
    val deviceTimeStamp: String,
    val mediaType: MediaKind,
    val postCode: String,
    val clientCacheKey: String,
    val filterType: String,
    val mediaData: MediaItem?,
    val postOwnerProfile: Profile,
    val processedTimeOnDevice: Long
)
