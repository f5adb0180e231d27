/*
 * Callback that reports a toggled on or off state.
 */
package app.api.request;

public interface ToggleListener {
    void onToggle(boolean isEnabled);
}
