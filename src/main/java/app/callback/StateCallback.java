/*
 * Listener for open-app, pause toggle, done, stop and dismiss actions.
 */
package app.callback;

public interface StateCallback {
    void onOpenApp();
    void onPauseToggled();
    void onDoneSelected();

    void onStopSelected();
    void onDismiss();
}
