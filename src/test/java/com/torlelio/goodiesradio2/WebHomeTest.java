/*
 * Tests the web home screen, its splash and its in-app update handling under Robolectric. setUp
 * keeps a shadow of the connectivity service so a test can take the network away with
 * setActiveNetworkInfo(null). up() runs the full activity setup and keeps the WebView and its
 * shadow, while home() only builds the controller, so a test can swap fields such as
 * appUpdateManager between lifecycle steps. WebView clients are called by hand through the shadow,
 * since no page really loads.
 */
package com.torlelio.goodiesradio2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.main.listeners.UpdateCheckListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebHomeTest {
    /**
     * OFFLINE is the toast text expected whenever the screen finds no connection.
     */
    static final String URL = "https://lakeside.example", URL2 = URL + "/b", OFFLINE = "internet is not available";
    Context app;
    ShadowConnectivityManager net;
    MainActivity home;
    WebView web;
    ShadowWebView shadow;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        net = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Builds without running any lifecycle step; home points at the new activity at once, so
     * fields can be set before create or start.
     */
    ActivityController<MainActivity> home() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class));
        home = controller.get();
        return controller;
    }

    void up() {
        home().setup();
        web = home.webView;
        shadow = shadowOf(web);
    }

    /**
     * Idles 500 ms, enough for dialog and snackbar work posted to the main looper to run.
     */
    static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Class name of the activity that from asked to start next; fails with a null pointer if it
     * started none.
     */
    static String next(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Job 1: the splash fills its bar, opens the web home and closes. */
    @Test public void splashOpensHome() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Waits up to 400 × 25 ms = 10 s of real time, idling each round, for the splash to finish
        // by itself.
        for (int n = 0; n < 400 && !splash.isFinishing(); n++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(splash.isFinishing());
        assertEquals(100, splash.progressBar.getProgress());
        assertEquals(MainActivity.class.getName(), next(splash));
    }

    /** Job 2: home loads its page; progress shows while loading, hides when done; load result kept. */
    @Test public void loadsPage() {
        up();
        assertEquals(URL, shadow.getLastLoadedUrl());
        // 40 % progress shows the bar and its layout; 100 % hides the layout.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, home.progressBar.getProgress());
        assertEquals(View.VISIBLE, home.linearLayout.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, home.linearLayout.getVisibility());
        WebViewClient client = shadow.getWebViewClient();
        // false means the WebView loads this link itself rather than handing it elsewhere.
        assertFalse(client.shouldOverrideUrlLoading(web, URL2));
        client.onPageStarted(web, URL, null);
        client.onPageFinished(web, URL);
        assertTrue(MainActivity.isConnected(home));
        // An error reported between start and finish marks the page as not connected and shows the
        // offline toast.
        client.onPageStarted(web, URL, null);
        client.onReceivedError(web, -2, "", URL);
        client.onPageFinished(web, URL);
        assertFalse(MainActivity.isConnected(home));
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
    }

    /** Job 3: options menu share, refresh, forward, back; offline every item is refused. */
    @Test public void optionsMenu() {
        up();
        ShadowActivity menu = shadowOf(home);
        menu.clickMenuItem(R.id.menu_share);
        Intent share = menu.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps a share intent whose text is the store listing address built from the
        // package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu.clickMenuItem(R.id.menu_ref);
        assertEquals(1, shadow.getReloadInvocations());
        // With an empty history, forward only shows a toast.
        menu.clickMenuItem(R.id.menu_forw);
        assertEquals("Can't go further!", ShadowToast.getTextOfLatestToast());
        shadow.pushEntryToHistory(URL);
        shadow.pushEntryToHistory(URL2);
        menu.clickMenuItem(R.id.menu_back);
        assertEquals(URL, web.getUrl());
        menu.clickMenuItem(R.id.menu_forw);
        assertEquals(URL2, web.getUrl());
        // Goes back to URL so the offline checks below can show that the page did not move.
        web.goBack();
        net.setActiveNetworkInfo(null);
        int shown = ShadowToast.shownToastCount();
        // Offline, every item returns false and toasts once, so four clicks add four toasts, start
        // nothing, reload nothing and leave the URL unchanged.
        for (int id : new int[] {R.id.menu_share, R.id.menu_ref, R.id.menu_forw, R.id.menu_back})
            assertFalse(menu.clickMenuItem(id));
        assertEquals(shown + 4, ShadowToast.shownToastCount());
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        assertNull(menu.getNextStartedActivity());
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(URL, web.getUrl());
    }

    /** Job 4: back walks the WebView history, else asks to close; Yes closes. */
    @Test public void back() {
        up();
        shadow.pushEntryToHistory(URL);
        shadow.pushEntryToHistory(URL2);
        // With a page behind, back only steps back and shows no dialog; with none left, it asks
        // before closing.
        home.onBackPressed();
        assertEquals(URL, web.getUrl());
        assertNull(ShadowDialog.getLatestDialog());
        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    /** Job 5: pull to refresh reloads, only at the top; the spinner stops when done; offline at start a toast and no spinner. */
    @Test public void pullToRefresh() throws Exception {
        up();
        SwipeRefreshLayout pull = home.swipeRefreshLayout;
        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection to
        // fire a refresh the way a pull would.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        // Turned on first so the test can see onPageFinished turn it off.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(pull)).onRefresh();
        assertEquals(1, shadow.getReloadInvocations());
        shadow.getWebViewClient().onPageFinished(web, URL);
        assertFalse(pull.isRefreshing());
        // dispatchOnScrollChanged is hidden, so it is called by reflection to deliver the
        // WebView's scroll to the screen's listener: at y = 9 pulling is disabled, at y = 0
        // enabled.
        Method method = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        method.setAccessible(true);
        for (int y : new int[] {9, 0}) {
            web.scrollTo(0, y);
            method.invoke(pull.getViewTreeObserver());
            assertEquals(y == 0, pull.isEnabled());
        }
        net.setActiveNetworkInfo(null);
        // Offline from the start: the spinner is set before start so the test can see start clear
        // it and show the toast.
        ActivityController<MainActivity> controller = home().create();
        home.swipeRefreshLayout.setRefreshing(true);
        controller.start();
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        assertFalse(home.swipeRefreshLayout.isRefreshing());
    }

    /** Job 6: the floating button opens the music player, the navigation icon the radio player. */
    @Test public void openPlayers() {
        up();
        home.findViewById(R.id.fav).performClick();
        assertEquals(MusicActivity.class.getName(), next(home));
        // The navigation icon has no id here, so every ImageButton in the bar is clicked; it opens
        // activities.MainActivity, a class distinct from this screen.
        for (int i = 0; i < home.bottomAppBar.getChildCount(); i++)
            if (home.bottomAppBar.getChildAt(i) instanceof ImageButton) home.bottomAppBar.getChildAt(i).performClick();
        assertEquals(com.torlelio.goodiesradio2.activities.MainActivity.class.getName(), next(home));
    }

    /**
     * Installs a fake manager and reports an update whose allowed flows lead the listener to the
     * flexible one, as the asserts check.
     */
    FakeAppUpdateManager flexible() {
        FakeAppUpdateManager fake = new FakeAppUpdateManager(home);
        home.appUpdateManager = fake;
        PendingIntent intent = PendingIntent.getBroadcast(home, 0, new Intent(), 0);
        new UpdateCheckListener(home).onSuccess(AppUpdateInfo.a(app.getPackageName(), 2, 2, 0, null, 0, 0, 0, 0, 0, null, intent, null, null));
        assertTrue(fake.isConfirmationDialogVisible());
        assertFalse(fake.isImmediateFlowVisible());
        return fake;
    }

    /**
     * Accepts and completes the fake download, then idles so the listener's snackbar work runs.
     */
    static void download(FakeAppUpdateManager fake) {
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        idle();
    }

    /** Job 7: no update, nothing; immediate where allowed, else flexible; a finished download offers restart; cancelled flow unregisters. */
    @Test public void update() {
        // The fake is installed between create and start, so the check made while starting and
        // resuming uses it and finds no update.
        ActivityController<MainActivity> controller = home().create();
        FakeAppUpdateManager fake = new FakeAppUpdateManager(home), old;
        home.appUpdateManager = fake;
        controller.start().resume();
        idle();
        assertFalse(fake.isImmediateFlowVisible() || fake.isConfirmationDialogVisible());
        fake.setUpdateAvailable(2);
        // With the fake's own info, availability alone leads the listener to the immediate flow.
        new UpdateCheckListener(home).onSuccess(fake.getAppUpdateInfo().getResult());
        assertTrue(fake.isImmediateFlowVisible());
        old = flexible();
        // A cancelled result unregisters the listener, so old's finished download offers no
        // restart snackbar.
        home.onActivityResult(530, Activity.RESULT_CANCELED, null);
        download(old);
        assertNull(home.findViewById(R.id.snackbar_action));
        download(fake = flexible());
        home.findViewById(R.id.snackbar_action).performClick();
        assertTrue(fake.isInstallSplashScreenVisible());
        idle();
        assertNull(home.findViewById(R.id.snackbar_action));
        // Pausing and resuming with old, whose download has finished, must offer the restart
        // again.
        home.appUpdateManager = old;
        controller.pause().resume();
        idle();
        home.findViewById(R.id.snackbar_action).performClick();
        assertTrue(old.isInstallSplashScreenVisible());
    }
}
