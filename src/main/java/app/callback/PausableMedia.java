package app.callback;

/**
 * Implementations report whether they are active, and support being prepared or cancelled.
 */
public interface PausableMedia {
    boolean isActive();

    void prepare();

    void cancel();
}
