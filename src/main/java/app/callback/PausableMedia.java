package app.callback;

/**
 * Implementations report whether they are active, and hide or show their view.
 */
public interface PausableMedia {
    boolean isActive();

    void hideView();

    void showView();
}
