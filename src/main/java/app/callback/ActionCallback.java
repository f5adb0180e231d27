/*
 * Callback pair notified when something opens and when it closes.
 */
package app.callback;

public interface ActionCallback {
    void onOpen();
    void onClose();
}
