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
    static final String U = "https://lakeside.example", U2 = U + "/b", OFF = "internet is not available";
    Context x;
    ShadowConnectivityManager net;
    MainActivity a;
    WebView w;
    ShadowWebView sw;

    @Before public void setUp() {
        x = RuntimeEnvironment.getApplication();
        net = shadowOf((ConnectivityManager) x.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    ActivityController<MainActivity> home() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(x, MainActivity.class));
        a = c.get();
        return c;
    }

    void up() {
        home().setup();
        w = a.webView;
        sw = shadowOf(w);
    }

    static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String next(Activity b) {
        return shadowOf(b).getNextStartedActivity().getComponent().getClassName();
    }

    /** Job 1: the splash fills its bar, opens the web home and closes. */
    @Test public void splashOpensHome() throws Exception {
        Splash s = Robolectric.buildActivity(Splash.class).setup().get();
        for (int n = 0; n < 400 && !s.isFinishing(); n++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(s.isFinishing());
        assertEquals(100, s.progressBar.getProgress());
        assertEquals(MainActivity.class.getName(), next(s));
    }

    /** Job 2: home loads its page; progress shows while loading, hides when done; load result kept. */
    @Test public void loadsPage() {
        up();
        assertEquals(U, sw.getLastLoadedUrl());
        sw.getWebChromeClient().onProgressChanged(w, 40);
        assertEquals(40, a.progressBar.getProgress());
        assertEquals(View.VISIBLE, a.linearLayout.getVisibility());
        sw.getWebChromeClient().onProgressChanged(w, 100);
        assertEquals(View.GONE, a.linearLayout.getVisibility());
        WebViewClient v = sw.getWebViewClient();
        assertFalse(v.shouldOverrideUrlLoading(w, U2));
        v.onPageStarted(w, U, null);
        v.onPageFinished(w, U);
        assertTrue(MainActivity.isConnected(a));
        v.onPageStarted(w, U, null);
        v.onReceivedError(w, -2, "", U);
        v.onPageFinished(w, U);
        assertFalse(MainActivity.isConnected(a));
        assertEquals(OFF, ShadowToast.getTextOfLatestToast());
    }

    /** Job 3: options menu share, refresh, forward, back; offline every item is refused. */
    @Test public void optionsMenu() {
        up();
        ShadowActivity s = shadowOf(a);
        s.clickMenuItem(R.id.menu_share);
        Intent i = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + x.getPackageName(),
                ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        s.clickMenuItem(R.id.menu_ref);
        assertEquals(1, sw.getReloadInvocations());
        s.clickMenuItem(R.id.menu_forw);
        assertEquals("Can't go further!", ShadowToast.getTextOfLatestToast());
        sw.pushEntryToHistory(U);
        sw.pushEntryToHistory(U2);
        s.clickMenuItem(R.id.menu_back);
        assertEquals(U, w.getUrl());
        s.clickMenuItem(R.id.menu_forw);
        assertEquals(U2, w.getUrl());
        w.goBack();
        net.setActiveNetworkInfo(null);
        int t = ShadowToast.shownToastCount();
        for (int id : new int[] {R.id.menu_share, R.id.menu_ref, R.id.menu_forw, R.id.menu_back})
            assertFalse(s.clickMenuItem(id));
        assertEquals(t + 4, ShadowToast.shownToastCount());
        assertEquals(OFF, ShadowToast.getTextOfLatestToast());
        assertNull(s.getNextStartedActivity());
        assertEquals(1, sw.getReloadInvocations());
        assertEquals(U, w.getUrl());
    }

    /** Job 4: back walks the WebView history, else asks to close; Yes closes. */
    @Test public void back() {
        up();
        sw.pushEntryToHistory(U);
        sw.pushEntryToHistory(U2);
        a.onBackPressed();
        assertEquals(U, w.getUrl());
        assertNull(ShadowDialog.getLatestDialog());
        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    /** Job 5: pull to refresh reloads, only at the top; the spinner stops when done; offline at start a toast and no spinner. */
    @Test public void pullToRefresh() throws Exception {
        up();
        SwipeRefreshLayout r = a.swipeRefreshLayout;
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        r.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(r)).onRefresh();
        assertEquals(1, sw.getReloadInvocations());
        sw.getWebViewClient().onPageFinished(w, U);
        assertFalse(r.isRefreshing());
        Method m = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        m.setAccessible(true);
        for (int y : new int[] {9, 0}) {
            w.scrollTo(0, y);
            m.invoke(r.getViewTreeObserver());
            assertEquals(y == 0, r.isEnabled());
        }
        net.setActiveNetworkInfo(null);
        ActivityController<MainActivity> c = home().create();
        a.swipeRefreshLayout.setRefreshing(true);
        c.start();
        assertEquals(OFF, ShadowToast.getTextOfLatestToast());
        assertFalse(a.swipeRefreshLayout.isRefreshing());
    }

    /** Job 6: the floating button opens the music player, the navigation icon the radio player. */
    @Test public void openPlayers() {
        up();
        a.findViewById(R.id.fav).performClick();
        assertEquals(MusicActivity.class.getName(), next(a));
        for (int i = 0; i < a.bottomAppBar.getChildCount(); i++)
            if (a.bottomAppBar.getChildAt(i) instanceof ImageButton) a.bottomAppBar.getChildAt(i).performClick();
        assertEquals(com.torlelio.goodiesradio2.activities.MainActivity.class.getName(), next(a));
    }

    FakeAppUpdateManager flexible() {
        FakeAppUpdateManager f = new FakeAppUpdateManager(a);
        a.appUpdateManager = f;
        PendingIntent p = PendingIntent.getBroadcast(a, 0, new Intent(), 0);
        new UpdateCheckListener(a).onSuccess(AppUpdateInfo.a(x.getPackageName(), 2, 2, 0, null, 0, 0, 0, 0, 0, null, p, null, null));
        assertTrue(f.isConfirmationDialogVisible());
        assertFalse(f.isImmediateFlowVisible());
        return f;
    }

    static void download(FakeAppUpdateManager f) {
        f.userAcceptsUpdate();
        f.downloadStarts();
        f.downloadCompletes();
        idle();
    }

    /** Job 7: no update, nothing; immediate where allowed, else flexible; a finished download offers restart; cancelled flow unregisters. */
    @Test public void update() {
        ActivityController<MainActivity> c = home().create();
        FakeAppUpdateManager f = new FakeAppUpdateManager(a), g;
        a.appUpdateManager = f;
        c.start().resume();
        idle();
        assertFalse(f.isImmediateFlowVisible() || f.isConfirmationDialogVisible());
        f.setUpdateAvailable(2);
        new UpdateCheckListener(a).onSuccess(f.getAppUpdateInfo().getResult());
        assertTrue(f.isImmediateFlowVisible());
        g = flexible();
        a.onActivityResult(530, Activity.RESULT_CANCELED, null);
        download(g);
        assertNull(a.findViewById(R.id.snackbar_action));
        download(f = flexible());
        a.findViewById(R.id.snackbar_action).performClick();
        assertTrue(f.isInstallSplashScreenVisible());
        idle();
        assertNull(a.findViewById(R.id.snackbar_action));
        a.appUpdateManager = g;
        c.pause().resume();
        idle();
        a.findViewById(R.id.snackbar_action).performClick();
        assertTrue(g.isInstallSplashScreenVisible());
    }
}
