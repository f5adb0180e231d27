/*
 * Receives image processing results: ratio, main and sub bitmaps, total count, per-item progress,
 * completion or an error message.
 */
package app.callback;

import android.graphics.Bitmap;

import java.util.List;

public interface ImageLoaderCallback {
    void onProcessingFinished();

    void onProcessingError(String error);

    void setRatio(double ratio);

    void setImages(Bitmap main, List<Bitmap> sub);

    void setTotalCount(int count);

    void onNextItem();
}
