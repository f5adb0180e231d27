package app.callback;

/**
 * Implementations receive five signals, none of which carries data.
 */
public interface StateCallback {
    void onOpenApp();
    void onHide();
    void onBack();

    void onRefresh();
    void onDismiss();
}
