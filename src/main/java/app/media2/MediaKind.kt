/*
 * Media kinds, each paired with an integer code; UNKNOWN carries 0.
 */
package app.media2

enum class MediaKind(val value: Int) {
    IMAGE(1),
    VIDEO(2),
    CAROUSEL(8),
    UNKNOWN(0);
}
