package app.callback;

/**
 * Size changes arrive as the new width and height only.
 */
public interface LayoutListener {
    void onAttach();

    void onSizeChanged(int newWidth, int newHeight);

    void onLayoutReady();

    void onDetach();
}
