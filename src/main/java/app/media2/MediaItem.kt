/*
 * Common contract for media: urls, per-url and per-thumbnail kinds, and an editable caption.
 */
package app.media2

interface MediaItem {
    val urls: List<String>
    val urlType: LinkedHashMap<String, MediaKind>
    val thumbNailUrls: HashMap<String, MediaKind>
    var caption: String
}
