/*
 * Single-method listener notified when a close action is selected.
 */
package app.callback;

public interface TickListener {
    void onCloseSelected();
}
