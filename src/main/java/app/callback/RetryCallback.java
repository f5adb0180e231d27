package app.callback;

/**
 * Implementations either proceed to the next step or repeat the task.
 */
public interface RetryCallback {
    /**
     * Give green light to proceed
     */
    void onNext();
    /**
     * Retry task
     */
    void onRetry();
}
