package app.download;

public interface DownloadListener {
    /** Fraction done, 0 to 1. */
    void onProgress(double progress);

    void onComplete(int code, byte[] data);

    void onError(int code);
}
