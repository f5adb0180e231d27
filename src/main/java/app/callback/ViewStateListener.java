/*
 * Listener notified when a view is shown and when it is hidden.
 */
package app.callback;

public interface ViewStateListener {
    void onShow();
    void onHide();
}
