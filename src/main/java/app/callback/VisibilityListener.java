/*
 * Listener told, as one boolean, whether something became visible.
 */
package app.callback;

public interface VisibilityListener {
    void onVisibilityChanged(boolean isVisible);
}
