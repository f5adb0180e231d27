/*
 * Control surface for a media player: text fields, progress, enabled, muted, loading and
 * fullscreen states, on-screen bounds and fullscreen flag, plus playback commands from play
 * through stop, release and reset.
 */
package app.callback;

public interface PlayerControls {
    void setLabel(String name);

    void setProgress(int progress);

    void setHint(String hint);

    void setDescription(String desc);

    void setTitle(String title);

    void setSubtitle(String subtitle);

    void setEnabled2(boolean enabled);

    void setBounds(int left, int top, int width, int height, boolean isFullscreen);

    void setFullscreen(boolean isFullscreen);

    void setMuted(boolean muted);

    void setLoading(boolean loading);

    void play();

    void showControls();

    void hideControls();

    void skipForward();

    void pause();

    void stop();

    void release();

    void reset();
}
