/*
 * Holds one image post's urls, a kind per url and per thumbnail, and an editable caption;
 * mediaType defaults to IMAGE.
 */
package app.media2

data class ImageMedia(
    val mediaType: MediaKind = MediaKind.IMAGE,
    override val urls: List<String> = emptyList(),
    override val urlType: LinkedHashMap<String, MediaKind> = LinkedHashMap<String, MediaKind>(),
    override val thumbNailUrls: LinkedHashMap<String, MediaKind> = LinkedHashMap<String, MediaKind>(),
    override var caption: String = "",
) : MediaItem
