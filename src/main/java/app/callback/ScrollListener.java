/*
 * Receives fractional scroll progress with the pager's current index, and page changes.
 */
package app.callback;

public interface ScrollListener {
    void onScrolled(double percentage, int index);

    void onPageChanged(int newIndex);
}
