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
    /** Each video item's own media (url to VideoMedia), whose size and length its upload needs. */
    val videos: LinkedHashMap<String, VideoMedia> = LinkedHashMap<String, VideoMedia>(),
) : MediaItem
