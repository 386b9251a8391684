/*
 * Tracks whether the main page could load and ends the pull-to-refresh spinner. Each load first
 * marks the activity connected. A failing main-page load then marks it disconnected and shows a
 * toast, and onPageFinished stops the spinner.
 */
package app.main.listeners;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torlelio.goodiesradio2.MainActivity;

/**
 * Records whether pages load and stops the pull-to-refresh spinner. Links stay in the WebView,
 * as WebViewClient does by default.
 */
public class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    // A load counts as good unless onReceivedError follows; it comes before onPageFinished.
    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        MainActivity.setConnected(activity, true);
    }

    @Override public void onPageFinished(WebView view, String url) {
        activity.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Called for the main page only, on every API level.
     */
    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // connected stays false until the next page load starts.
        MainActivity.setConnected(activity, false);
        Toast.makeText(activity.getApplicationContext(), "internet is not available", Toast.LENGTH_SHORT).show();
    }
}
