package app.processor;

/**
 * Implementations receive a confirm or a cancel signal that carries no data.
 */
public interface ActionListener {
    void onConfirm();

    void loggedOut();
}
