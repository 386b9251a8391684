/*
 * Shows a web site inside a WebView, with pull-to-refresh, a bottom app bar with its own menu, a
 * floating button, an overflow options menu and Google Play in-app updates. onCreate finds the
 * views and hands each UI event to a separate listener object built with this activity, while the
 * public fields and static accessors expose the views, connection flag and update objects outside
 * the class. Update info is fetched in onCreate and again on every onResume, and either update
 * flow reports back through onActivityResult with one shared request code. Network checks gate the
 * options menu actions and whether onStart registers the scroll listener that onStop removes.
 */
package com.torlelio.goodiesradio2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.main.listeners.AppWebChromeClient;
import app.main.listeners.AppWebViewClient;
import app.main.listeners.ExitConfirmListener;
import app.main.listeners.FabClickListener;
import app.main.listeners.InstallStateListener;
import app.main.listeners.MenuItemClickListener;
import app.main.listeners.NavigationClickListener;
import app.main.listeners.RefreshListener;
import app.main.listeners.RestartClickHandler;
import app.main.listeners.ResumeUpdateListener;
import app.main.listeners.ScrollChangedListener;
import app.main.listeners.UpdateCheckListener;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.tasks.Task;

import java.lang.reflect.Method;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    public ImageView imageView;
    public BottomAppBar bottomAppBar;
    /**
     * Starts false and changes only through setConnected; isNetworkAvailable reports the network
     * state without writing this field.
     */
    public boolean connected = false;
    public WebView webView;
    public LinearLayout linearLayout;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ViewTreeObserver.OnScrollChangedListener scrollListener;

    // In-app update
    public AppUpdateManager appUpdateManager;
    /**
     * onActivityResult compares against this code to pick out results of the update flows started
     * by startImmediateUpdate and startFlexibleUpdate.
     */
    private static final int UPDATE_REQUEST_CODE = 530;
    /**
     * Created in onCreate; unregisterInstallListener removes it from appUpdateManager when an
     * update finishes downloading, fails or the activity is destroyed.
     */
    public InstallStateUpdatedListener installStateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.activity_main);

        linearLayout = findViewById(R.id.linear);
        swipeRefreshLayout = findViewById(R.id.swipeLay);
        progressBar = findViewById(R.id.prog);
        imageView = findViewById(R.id.img);
        webView = findViewById(R.id.webv);

        // Update:

        // Creates instance of the manager
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

        // Task that checks for an available update
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Create update state listener
        installStateListener = new InstallStateListener(this);

        // Handle the update check result
        appUpdateInfoTask.addOnSuccessListener(new UpdateCheckListener(this));

        // Options:
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // requireNonNull on the line above throws when there is no support action bar, so this
        // second lookup runs only once one is known to exist.
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);

        //Set progressbar settings:
        progressBar.setMax(100);

        //Is internet connection available?
        isNetworkAvailable(getApplicationContext());

        //Loading content:
        webView.loadUrl("https://lakeside.example");

        // Format web view settings

        WebSettings webSettings = webView.getSettings();
        // JavaScript and script-opened windows are enabled for the loaded page; these settings
        // apply to content loaded from here on.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Web view client

       AppWebViewClient appWebViewClient = new AppWebViewClient(this);
       // Navigation and page events of the WebView go to AppWebViewClient, which gets this
       // activity so it can reach the public view fields.
       webView.setWebViewClient(appWebViewClient);

        // Web chrome client

        AppWebChromeClient appWebChromeClient = new AppWebChromeClient(this);
        webView.setWebChromeClient(appWebChromeClient);

        //Pull to refresh:

        swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));

        //Bottom bar & FAB:

        // Find bottom bar
        bottomAppBar = findViewById(R.id.bar);

        // Set optional navigation icon
        bottomAppBar.setNavigationIcon(R.drawable.ic_apps_black_24dp_gray);

        // Set behaviour for menu options
        bottomAppBar.inflateMenu(R.menu.bottom_bar_menu);
        // Bottom bar menu clicks are handled by MenuItemClickListener, separate from the overflow
        // menu handled in onOptionsItemSelected.
        bottomAppBar.setOnMenuItemClickListener(new MenuItemClickListener(this));
        bottomAppBar.setNavigationOnClickListener(new NavigationClickListener(this));

        // Set behaviour for FAB
        FloatingActionButton fav = findViewById(R.id.fav);
        fav.setOnClickListener(new FabClickListener(this));
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history; only when there is none left does it ask
        // before closing, and "No" just dismisses the dialog.
        if (webView.canGoBack())
            webView.goBack();
        else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(this.getTitle())
                    .setMessage("Are you sure you want to close the app?")
                    .setPositiveButton("Yes", new ExitConfirmListener(MainActivity.this))
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    // Methods to access is net connection info:
    public static boolean setConnected(MainActivity activity, boolean status) {
        // Returns the value it stored so a caller can set and test the flag in one expression.
        activity.connected = status;
        return status;
    }

    public static boolean isConnected(MainActivity activity) {
        return activity.connected;
    }

    /**
     * Returns false in three cases: no connectivity service, no active network, or an active
     * network that is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        }
        return false;
    }


    @SuppressLint("RestrictedApi")
    @Override
    public boolean onPrepareOptionsPanel(View view, Menu menu) {
        // The overflow menu hides item icons by default; the internal MenuBuilder class, matched
        // by simple name, has a hidden setOptionalIconsVisible method called through reflection.
        // Any failure is only logged, and the super call still runs.
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                Log.e(MainActivity.class.getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When offline every item is refused with a toast and false is returned, so neither the
        // switch nor the super handler runs.
        if (!isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "internet is not available", Toast.LENGTH_SHORT).show();
            return false;
        }
        switch (item.getItemId()) {
            case R.id.menu_share:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared link is the store listing for this app, built from the package name,
                // for example ending in "?id=com.torlelio.goodiesradio2".
                String playUrl = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                String subject = "Download Lakeside FM";
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, playUrl);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
                break;
            case R.id.menu_ref:
                webView.reload();
                break;
            case R.id.menu_forw:
                if (webView.canGoForward()) {
                    webView.goForward();
                } else
                    Toast.makeText(MainActivity.this, "Can't go further!", Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_back:
                // Reuses the back-key logic, so on the first history page this opens the exit
                // dialog instead of navigating.
                onBackPressed();
                break;
        }
        // Items matched above, and ids the switch does not list, both end here and return whatever
        // the framework handler returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.super_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The install listener is removed before the activity is torn down so the update manager
        // no longer holds it.
        unregisterInstallListener();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // When offline the refresh spinner and any load are stopped, and no new scroll listener is
        // created, so scrollListener keeps whatever value it had before.
        if (!isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "internet is not available", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            webView.stopLoading();
        }
        else {
            // get notified about scroll in webview
            scrollListener = new ScrollChangedListener(this);
            // A fresh listener is made on each online onStart; onStop removes the instance
            // currently held in scrollListener.
            swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    @Override
    public void onStop() {
        // stop get notified about scroll in webview
        swipeRefreshLayout
                .getViewTreeObserver()
                .removeOnScrollChangedListener(scrollListener);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update info is queried again on each resume, and the result goes to ResumeUpdateListener
        // rather than the listener used in onCreate.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Handle the update check result
        appUpdateInfoTask.addOnSuccessListener(new ResumeUpdateListener(this));
    }

    // Update
    public static void startImmediateUpdate(MainActivity activity, AppUpdateInfo appUpdateInfo) {
        // These static methods only forward to the instance methods of the same name on the given
        // activity.
        activity.startImmediateUpdate(appUpdateInfo);
    }

    public static void startFlexibleUpdate(MainActivity activity, AppUpdateInfo appUpdateInfo) {
        activity.startFlexibleUpdate(appUpdateInfo);
    }

    public static void onUpdateReady(MainActivity activity) {
        activity.onUpdateReady();
    }

    public final void startImmediateUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            // Launches the full-screen update flow; its outcome comes back to onActivityResult
            // with UPDATE_REQUEST_CODE. If sending fails the stack trace is printed and, unlike
            // the flexible path, the install listener stays registered.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,
                    MainActivity.this, UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public static void showUpdateSnackbar(final MainActivity activity) {
        // LENGTH_INDEFINITE keeps the message on screen over the WebView until the restart action
        // is tapped or it is dismissed.
        Snackbar snackbar = Snackbar.make(activity.webView, activity.getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.restart, new RestartClickHandler(activity));
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.colorAccent));
        snackbar.show();
        // The download is finished once this is shown, so the install listener is no longer needed
        // and is removed.
        activity.unregisterInstallListener();
    }

    public final void startFlexibleUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE,
                    MainActivity.this, UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            // A flexible flow that cannot even start will report no install progress, so the
            // listener is removed right away.
            unregisterInstallListener();
        }
    }

    public static AppUpdateManager getUpdateManager(MainActivity activity) {
        return activity.appUpdateManager;
    }

    public static InstallStateUpdatedListener getInstallListener(MainActivity activity) {
        return activity.installStateListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == UPDATE_REQUEST_CODE) {
            // Only a non-OK result for this request code removes the install listener; RESULT_OK
            // leaves it registered for the install progress that follows.
            if (resultCode != RESULT_OK) {
                Log.e(MainActivity.class.getSimpleName(), "Update flow failed! Result code: " + resultCode);
                unregisterInstallListener();
            }
        }
    }

    public final void unregisterInstallListener() {
        // The null checks let this run when onCreate never assigned the fields, and it can be
        // called repeatedly from the snackbar, the failure paths and onDestroy.
        if (appUpdateManager != null && installStateListener != null)
            appUpdateManager.unregisterListener(installStateListener);
    }

    // Nothing to do here
    public final void onUpdateReady(){
    }
}
