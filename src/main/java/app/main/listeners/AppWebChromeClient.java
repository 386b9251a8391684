/*
 * Mirrors the WebView's load progress (0 to 100) on MainActivity's progress bar. Any value below
 * 100, such as 99, keeps the loading layout visible; 100 sets it to GONE, so it takes no space.
 */
package app.main.listeners;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.torlelio.goodiesradio2.MainActivity;

/**
 * Shows the page's load progress; the loading views hide once the page is done.
 */
public class AppWebChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public AppWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        activity.linearLayout.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
