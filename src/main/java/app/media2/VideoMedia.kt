/*
 * Describes a video MediaItem in which the URL list and maps default to new empty collections on
 * each construction, caption is a var, and height, width and runTime are required strings.
 */
package app.media2

data class VideoMedia(
    val mediaType: MediaKind = MediaKind.VIDEO,
    override val urls: List<String> = listOf(),
    override val urlType: LinkedHashMap<String, MediaKind> = LinkedHashMap<String, MediaKind>(),
    override val thumbNailUrls: LinkedHashMap<String, MediaKind> = LinkedHashMap<String, MediaKind>(),
    override var caption: String = "",
    val height: String,
    val width: String,
    val runTime: String
) : MediaItem
