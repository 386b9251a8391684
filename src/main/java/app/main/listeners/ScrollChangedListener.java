/*
 * Runs on every scroll of the view tree. At scrollY 0 pull-to-refresh is enabled; any other
 * offset, even 1 px, disables it, so a downward drag scrolls the page back up instead of
 * refreshing.
 */
package app.main.listeners;

import android.view.ViewTreeObserver;

import com.torlelio.goodiesradio2.MainActivity;

/**
 * Enables pull to refresh only while the WebView is scrolled to its top.
 */
public class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {

    public final MainActivity activity;

    public ScrollChangedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onScrollChanged() {
        activity.swipeRefreshLayout.setEnabled(activity.webView.getScrollY() == 0);
    }
}
