package app.media;

import app.media2.MediaKind;

/**
 * One item of a looked-up post: its kind, the media file (header) and the displayable preview
 * (payload). For an image both hold the same bytes.
 */
public class MediaPacket {
    public final MediaKind source;
    public final byte[] header;
    public final byte[] payload;

    public MediaPacket(MediaKind source, byte[] header, byte[] payload) {
        this.source = source;
        this.header = header;
        this.payload = payload;
    }
}
