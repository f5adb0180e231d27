package app.media2

/**
 * Narrows thumbNailUrls to LinkedHashMap, so thumbnails keep insertion order.
 */
data class CarouselMedia(
    val mediaType: MediaKind = MediaKind.CAROUSEL,
    override val urls: List<String> = emptyList(),
    override val urlType: LinkedHashMap<String, MediaKind> = LinkedHashMap<String, MediaKind>(),
    override val thumbNailUrls: LinkedHashMap<String, MediaKind> = LinkedHashMap<String, MediaKind>(),
    override var caption: String = "",
) : MediaItem
