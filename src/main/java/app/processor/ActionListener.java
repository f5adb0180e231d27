package app.processor;

/**
 * Implementations receive a connection failure or a logout signal that carries no data.
 */
public interface ActionListener {
    void onConnectionFailed();

    void loggedOut();
}
