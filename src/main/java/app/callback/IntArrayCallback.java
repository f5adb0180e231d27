package app.callback;

/**
 * Implementations receive the result array along with its length.
 */
public interface IntArrayCallback {
    /**
     * Accepts an integer array as result
     *
     * @param result - the array
     */
    void onResult(int[] result);
}
