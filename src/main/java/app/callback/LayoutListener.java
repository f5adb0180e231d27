/*
 * Listener for finish, back and next taps, and for size changes given as width and height.
 */
package app.callback;

public interface LayoutListener {
    void onFinishSelected();

    void onSizeChanged(int newWidth, int newHeight);

    void onBackSelected();

    void onNextSelected();
}
