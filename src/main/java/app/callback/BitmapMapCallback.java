package app.callback;

import android.graphics.Bitmap;

import app.media2.MediaKind;

import java.util.LinkedHashMap;

/**
 * A LinkedHashMap keeps insertion order, so entries iterate in the order they were added.
 */
public interface BitmapMapCallback {
    /**
     * Signal map is ready
     *
     * @param map - the constructed map
     * @param callback - IntArrayCallback for the result
     */
    void onMapReady(LinkedHashMap<Bitmap, MediaKind> map, IntArrayCallback callback);
}
