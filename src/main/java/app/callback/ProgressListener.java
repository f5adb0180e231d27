package app.callback;

/**
 * Lifecycle signals, plus progress reported as a double value.
 */
public interface ProgressListener {
    void onStart2();

    void onPause3();

    void onResume2();

    void onRetrySelected();

    void onProgress(double progress);

    void onFinish();
}
