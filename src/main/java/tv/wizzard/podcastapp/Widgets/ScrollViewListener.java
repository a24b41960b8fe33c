package tv.wizzard.podcastapp.Widgets;

/**
 * Receives the scroll position changes of an ObservableScrollView.
 */
public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
