package app.media;

import app.media2.MediaKind;

/**
 * One item of a looked-up post: its kind, the media file and the displayable
 * preview. For an image both hold the same bytes.
 */
public class MediaPacket {
    public final MediaKind kind;
    public final byte[] media;
    public final byte[] preview;

    public MediaPacket(MediaKind kind, byte[] media, byte[] preview) {
        this.kind = kind;
        this.media = media;
        this.preview = preview;
    }
}
