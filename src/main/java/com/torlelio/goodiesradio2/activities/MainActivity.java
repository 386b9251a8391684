/*
 * Runs the player screen: a play/pause toggle, a buffering title that swaps with a time text, a
 * bottom bar menu and an ad banner. The activity drives PlaybackService with action intents,
 * sending PLAY on create and APP_CLOSE_IF_PAUSED on destroy. On each resume it registers a local
 * broadcast receiver for update and buffering actions, starts the service, and either binds it or,
 * if a service is already held, resends PLAY when it is idle. The app.ui connection, receiver and
 * click listeners each take this activity, and the static accessors at the bottom expose its
 * fields and updates to them.
 */
package com.torlelio.goodiesradio2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.playback.PlaybackService;
import app.ui.ActionReceiver;
import app.ui.MainConnection;
import app.ui.MenuClickListener;
import app.ui.PlayPauseClickListener;
import app.ui.RestartClickListener;

import com.torlelio.goodiesradio2.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * TAG is the simple class name, so the two actions become "MainActivity.update_player" and
     * "MainActivity.buffering_player", the exact strings onResume filters on.
     */
    public static final String TAG = MainActivity.class.getSimpleName();
    public static final String UPDATE_PLAYER_ACTION = TAG + ".update_player";
    public static final String BUFFERING_PLAYER_ACTION = TAG + ".buffering_player";

    public ToggleButton playPauseButton;

    public BottomAppBar bottomBar;

    public AdView adView;

    public TextView bufferingTitle;

    public TextView mediaPlayerTime;

    /**
     * Null until setService assigns it; onResume uses null to choose between binding and sending
     * PLAY, and onDestroy uses it to decide whether to unbind.
     */
    public PlaybackService playerService;

    /**
     * Written only through setConnected; no method in this class reads it.
     */
    public boolean connected = false;

    /**
     * These same instances must be passed to bind/unbind and register/unregister, so they are
     * created once per activity and kept final.
     */
    public final ServiceConnection playerConnection = new MainConnection(this);
    public final BroadcastReceiver playerReceiver = new ActionReceiver(this);

    public View.OnClickListener playPauseListener = new PlayPauseClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play);

        // requireNonNull throws when the theme gives no action bar, so the second
        // getSupportActionBar call below runs only when one exists.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);       //Add our logo to App Bar

        playPauseButton = findViewById(R.id.play_pause_button);
        bufferingTitle = findViewById(R.id.buffering_title);
        mediaPlayerTime = findViewById(R.id.media_player_time);

        playPauseButton.setOnClickListener(playPauseListener);

        // Sent through the application context with the PLAY action, so playback is requested as
        // soon as the screen is created, before any binding exists.
        Intent playAction = new Intent(this, PlaybackService.class);
        playAction.setAction("com.torlelio.goodiesradio2.services.PLAY");
        getApplicationContext().startService(playAction);

        bottomBar = findViewById(R.id.bar);
        bottomBar.inflateMenu(R.menu.bottom_bar_menu);

        bottomBar.setOnMenuItemClickListener(new MenuClickListener(this));

        bottomBar.setNavigationOnClickListener(new RestartClickListener(this));

        FloatingActionButton fab = findViewById(R.id.fav);

        fab.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        fab.setRippleColor(Color.BLACK);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        adView = findViewById(R.id.adView);
        // The ads SDK is initialised first, then the banner found in the layout loads one default
        // request.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, before the binding is dropped.
        Intent intent = new Intent(this, PlaybackService.class);
        intent.setAction("com.torlelio.goodiesradio2.services.APP_CLOSE_IF_PAUSED");
        startService(intent);

        // playerService is non-null only once a bound service was handed over, so unbindService
        // runs only for an existing binding; clearing the field keeps a later call from unbinding
        // again.
        if (playerService != null) {
            unbindService(playerConnection);
            playerService = null;
        }

        // onPause already unregistered this receiver, so in the normal lifecycle this call finds
        // nothing left to remove.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
    }

    public final void onPlayerEvent() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with the unregister in onPause, so update and buffering broadcasts reach the
        // receiver only while the activity is resumed.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        IntentFilter filters = new IntentFilter();
        filters.addAction(UPDATE_PLAYER_ACTION);
        filters.addAction(BUFFERING_PLAYER_ACTION);
        bm.registerReceiver(playerReceiver, filters);

        Intent playerIntent = new Intent(this, PlaybackService.class);
        // Starting the service with no action keeps it started, so it is not destroyed when the
        // activity later unbinds.
        startService(playerIntent);

        // No service yet means the first resume or one after onDestroy cleared it, so bind and let
        // the connection supply it; otherwise, restart playback only when it is idle.
        if(playerService == null) {
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            if (playerService.isPlaying() == false) {                                               //If player isn't playing yet
                Intent play = new Intent(this, PlaybackService.class);
                play.setAction("com.torlelio.goodiesradio2.services.PLAY");
                getApplicationContext().startService(play);
            }
        }
    }

    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    /**
     * The two texts never show together: true shows the buffering title and removes the time from
     * layout with GONE, false does the reverse.
     */
    public void setBufferingVisible(boolean status) {
        if(status) {
            bufferingTitle.setVisibility(View.VISIBLE);
            mediaPlayerTime.setVisibility(View.GONE);
        } else {
            bufferingTitle.setVisibility(View.GONE);
            mediaPlayerTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls isPlaying on playerService, so it must run only after a service is set; both branches
     * check the button exactly when the service reports playing.
     */
    public void updatePlayButton() {
        setBufferingVisible(false);

        if(playerService.isPlaying() == true) {
            playPauseButton.setChecked(playerService.isPlaying());
        } else {
            playPauseButton.setChecked(false);
        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Accessors for app.ui:
    public static void refreshPlayState(MainActivity activity) {
        activity.updatePlayButton();
    }

    public static void showBufferingState(MainActivity activity) {
        activity.setBufferingVisible(true);
    }

    /**
     * Only stores the reference; binding and unbinding stay in onResume and onDestroy, which test
     * this field.
     */
    public static void setService(MainActivity activity, PlaybackService service) {
        activity.playerService = service;
    }

    public static PlaybackService getService(MainActivity activity) {
        return activity.playerService;
    }

    public static ToggleButton getPlayPauseButton(MainActivity activity) {
        return activity.playPauseButton;
    }

    public static void notifyPlayerEvent(MainActivity activity) {
        activity.onPlayerEvent();
    }

    /**
     * Stores whether the service is bound and returns it.
     */
    public static boolean setConnected(MainActivity activity, boolean status) {
        activity.connected = status;
        return status;
    }
}
