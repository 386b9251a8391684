/*
 * A pull reloads the WebView's current page; AppWebViewClient's onPageFinished turns the spinner
 * off when the reload ends.
 */
package app.main.listeners;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlelio.goodiesradio2.MainActivity;

/**
 * Pull to refresh reloads the page.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final MainActivity activity;

    public RefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onRefresh() {
        activity.webView.reload();
    }
}
