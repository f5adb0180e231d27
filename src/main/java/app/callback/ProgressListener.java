package app.callback;

/**
 * The link screen's save, repost, share, login and retry taps, plus progress reported as a double value.
 */
public interface ProgressListener {
    void onRepostSelected();

    void onShareSelected();

    void onLoginSelected();

    void onRetrySelected();

    void onProgress(double progress);

    void onDownloadSelected();
}
