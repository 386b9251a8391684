/*
 * Shows the song list and a sliding player panel, and acts as the display for a shared
 * ProgressTracker player. onCreate sets up the image loader, then initPlayer copies the activity's
 * songs into the player's playlist, and bindViews wires the views and listeners. A SongLoaderTask
 * is then started with a SongsHost that wraps this activity. Player callbacks flow through
 * updateSongInfo, updateProgress and refreshSong, which rewrite the labels, the progress line and
 * the adapter's copy of the song. The activity is the player's listener only from onStart until
 * onStop or onDestroy, so those callbacks need bindViews to have run first.
 */
package com.torlelio.goodiesradio2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.radio.main.MenuClickListener;
import app.radio.main.NavClickListener;
import app.radio.main.PanelClickListener;
import app.radio.main.PanelStateListener;
import app.radio.main.RecordClickListener;
import app.radio.main.SongPlayListener;
import app.media.player.SongsHost;
import app.radio.main.audio.AudioLog;
import app.radio.main.audio.PlaybackListener;
import app.audio.ProgressTracker;
import app.media.player.songs.Song;
import app.songs.adapter.SongAdapter;
import app.songs.loader.SongLoaderTask;
import app.widget.arrow.ToggleState;

import androidx.appcompat.app.AppCompatActivity;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import com.google.android.gms.ads.MobileAds;

import com.torlelio.goodiesradio2.v303.widgets.LineProgress;
import com.torlelio.goodiesradio2.widgets.PlayPauseView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import guy4444.smartrate.SmartRate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class MusicActivity extends AppCompatActivity implements PlaybackListener, View.OnClickListener, ToggleState {
    public static final String TAG = MusicActivity.class.getSimpleName();
    /**
     * Song shown in the panel; updateProgress replaces it with the player's current song on every
     * call, so it follows the player rather than the last argument passed in.
     */
    public Song currentSong;
    public ProgressTracker player;
    public Context context;
    public ToggleButton recordButton;
    public PlayPauseView playPauseView;
    public ImageView forwardButton;
    public RelativeLayout playPauseLayout;
    public SongAdapter songAdapter;
    public TextView progressTime, totalTime, progressTimeBottom, totalTimeBottom, songName, bottomSongName, songAlbum, bottomSongAlbum;

    /**
     * Starts empty; setSongs replaces it with the same list instance the adapter holds.
     */
    public List<Song> songs;
    /**
     * Built in the constructor so it already exists when bindViews attaches it to the record
     * button.
     */
    public View.OnClickListener recordClickListener;
    public SlidingUpPanelLayout panelLayout;
    /**
     * Read by onBackPressed: while true, Back collapses the panel instead of leaving the activity.
     */
    public boolean panelExpanded = false;
    public BottomAppBar bottomBar;
    public AdView adViewTop;
    public AdView adViewBottom;
    public LineProgress lineProgress;



    /**
     * Runs before onCreate, so only plain objects are made here; nothing that needs a Context or
     * views.
     */
    public MusicActivity() {
        ImageLoader.getInstance();
        new LoadingListener();
        songs = new ArrayList<>();
        recordClickListener = new RecordClickListener(this);



    }

    /**
     * Expects the view to be an ImageView whose parent holds a ProgressBar with id pg: it hides
     * that bar when isLoaded is true and shows it otherwise. A failed cast or lookup is printed
     * and ignored.
     */
    public static void showProgress(View view, boolean isLoaded) {
        try {
            ImageView imageView = (ImageView) view;
            View relative = (View) imageView.getParent();
            ProgressBar progressBar = relative.findViewById(R.id.pg);
            if (progressBar != null)
                progressBar.setVisibility(isLoaded ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the player is already playing, the panel adopts the player's song and its playback state.
     * Otherwise playback starts from the first entry of the activity's list.
     */
    public static void restorePlayback(MusicActivity activity) {
        if (activity.player.isPlaying()) {
            activity.currentSong = activity.player.currentSong;
            if (activity.currentSong != null) {
                activity.currentSong.state = activity.player.playbackState;
                activity.updateSongInfo(activity.currentSong);
                activity.refreshSong(activity.currentSong);
            }
        } else if (!activity.player.isPlaying()) {
            // Requires at least one loaded song whenever the player is idle, since get(0) throws
            // on an empty list.
            Song first = activity.songs.get(0);
            if (activity.player != null) {
                activity.player.play(first);
                activity.updateSongInfo(first);
            }
        }

    }

    public static Context getContext(MusicActivity activity) {
        return activity.context;
    }

    /**
     * Image loading callbacks that toggle the spinner beside each image and fade in bitmaps.
     */
    private static class LoadingListener extends SimpleImageLoadingListener {
        /**
         * Static and synchronized, so every listener instance shares one record of URIs already
         * shown. Nothing in this class removes entries.
         */
        public static final List<String> loadedImages = Collections.synchronizedList(new LinkedList<>());

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            showProgress(view, false);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            showProgress(view, true);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedImages.contains(imageUri);
                // Only the first successful load of a URI fades in. Later loads of the same URI
                // skip it.
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 1000);
                    loadedImages.add(imageUri);

                }
            }

            // Runs even when the bitmap is null, so the spinner never stays up after a completed
            // load.
            showProgress(view, true);

        }
    }

    /**
     * Sets the total-time labels and both title/album label pairs, and resets the elapsed time and
     * bar through updateProgress(0).
     */
    public final void updateSongInfo(Song song) {
        currentSong = song;
        // updateProgress reassigns currentSong from the player. The duration read below therefore
        // comes from the player's song, while title and album come from the argument.
        updateProgress(0);
        String time;
        try {
            // The duration string is taken as seconds; for example "245" formats as 04:05. A
            // non-numeric duration leaves the total labels unchanged but still updates the titles.
            time = DateUtils.formatElapsedTime(Long.parseLong(this.currentSong.duration));
            this.totalTimeBottom.setText(time);
            this.totalTime.setText(time);
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }

        songName.setText(song.title);
        songAlbum.setText(song.album);
        bottomSongName.setText(song.title);
        bottomSongAlbum.setText(song.album);
    }

    /**
     * The activity and the adapter end up sharing one list instance, so refreshSong's in-place
     * replacements are visible through activity.songs too. The same list is returned.
     */
    public static List setSongs(MusicActivity activity, List list) {
        activity.songs = list;
        activity.songAdapter.songs = list;
        activity.songAdapter.notifyDataSetChanged();
        return list;
    }

    public static void refreshPlayer(MusicActivity activity) {
        activity.initPlayer();
    }

    /**
     * progress is in milliseconds and the song duration is in seconds. With no current song, both
     * elapsed labels read "00.00" and the bar shows 0.
     */
    public final void updateProgress(int progress) {
        int percent = 0;

        try {
            String elapsed = "00.00";
            currentSong = player.currentSong;
            if (this.currentSong != null) {
                // When progress equals the duration value exactly, the labels keep "00.00" and the
                // bar stays at 0.
                if (progress != Long.parseLong(this.currentSong.duration)) {
                    elapsed = DateUtils.formatElapsedTime(progress / 1000);
                    // A song of no known length, such as a live stream, leaves the bar at 0.
                    if (Long.parseLong(this.currentSong.duration) != 0)
                        percent = (int) (((progress / 1000) * 100) / Long.parseLong(this.currentSong.duration));

                }


            }
            // Both the panel and the bottom bar labels are updated so that they always agree.
            this.progressTimeBottom.setText(elapsed);
            this.progressTime.setText(elapsed);

            lineProgress.setLineProgress(percent);

        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public void onSongStarted(int position, Song song) {
        this.updateSongInfo(song);
        this.refreshSong(song);
    }

    @Override
    public void onSongUpdated(int position, Song song) {
        this.updateSongInfo(song);
    }

    @Override
    public void onPlaybackProgress(int progress) {
        this.updateProgress(progress);
    }

    @Override
    public void onSongPaused(int position, Song song) {
        this.updateSongInfo(song);
    }

    /**
     * Maps the player's numeric state onto the play/pause icon, the visibility of playPauseLayout
     * and the stored state of currentSong, then redraws that song in the list.
     */
    @Override
    public void updatePlaybackState(int state) {
        AudioLog.log("updatePlaybackState: ", "" + state);

        // States 1, 2 and 3 hide playPauseLayout. States 1 and 2 show the paused icon and 3 the
        // playing icon. State 6 shows playPauseLayout. Every handled case stores 0 on the song
        // except 2 and 3, which store their own value.
        switch (state) {
            case 0:
                // View changes in each case happen before this null check, so they apply even when
                // no song is set. Only the song update and the refresh are skipped.
                if (this.currentSong == null) {
                    return;
                }
                this.currentSong.state = 0;
                break;
            case 1:
                this.playPauseLayout.setVisibility(View.INVISIBLE);
                this.playPauseView.setPaused();
                if (this.currentSong == null) {
                    return;
                }
                this.currentSong.state = 0;
                break;
            case 2:
                this.playPauseLayout.setVisibility(View.INVISIBLE);
                this.playPauseView.setPaused();

                if (this.currentSong == null) {
                    return;
                }
                this.currentSong.state = 2;
                break;
            case 3:
                this.playPauseLayout.setVisibility(View.INVISIBLE);
                this.playPauseView.setPlaying();


                if (this.currentSong == null) {
                    return;
                }
                this.currentSong.state = 3;
                break;
            case 6:
                this.playPauseLayout.setVisibility(View.VISIBLE);


                if (this.currentSong == null) {
                    return;
                } else {
                    this.currentSong.state = 0;
                    break;
                }
            // Unhandled state values change nothing and skip the list refresh.
            default:
                return;
        }

        this.refreshSong(this.currentSong);
    }

    @Override
    public void resetTimes() {
        this.totalTimeBottom.setText("00.00");
        this.totalTime.setText("00.00");
        this.progressTimeBottom.setText("00.00");
        this.progressTime.setText("00.00");
        lineProgress.setLineProgress(0);

    }

    /**
     * Clears the player's playlist and refills it with whatever this.songs holds at the time of
     * the call. Calling it again after songs load, via refreshPlayer, brings the player up to
     * date. Needs this.context to be set first.
     */
    public final void initPlayer() {
        this.player = ProgressTracker.getInstance(this.context);
        this.player.playlistEnabled = true;
        List<Song> playlist = this.player.playlist;
        if (playlist != null) {
            playlist.clear();
            this.player.playlist.addAll(this.songs);
        }
        this.player.notificationEnabled = true;
        Intent open = new Intent(this.context, MusicActivity.class);
        open.setAction("openplayer");
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The notification tap reopens this activity with action "openplayer";
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
        this.player.contentIntent = PendingIntent.getActivity(this.context, 0, open, 0);
    }

    /**
     * Must run after setContentView and before any player callback, because every label and
     * control that the callbacks touch is looked up here.
     */
    public final void bindViews() {
        this.playPauseView = this.findViewById(R.id.btn_play);
        ImageView background = this.findViewById(R.id.image_songAlbumArtBlur);
        ImageView originalImage = this.findViewById(R.id.image_songAlbumArt);
        ImageView diskImage = this.findViewById(R.id.img_bottom_albArt);
        this.recordButton = this.findViewById(R.id.btn_rec);
        this.forwardButton = this.findViewById(R.id.btn_forward);
        this.playPauseLayout = this.findViewById(R.id.pgPlayPauseLayout);
        this.lineProgress = this.findViewById(R.id.lineProgress);
        this.progressTime = this.findViewById(R.id.slidepanel_time_progress);
        this.totalTime = this.findViewById(R.id.slidepanel_time_total);
        this.progressTimeBottom = this.findViewById(R.id.slidepanel_time_progress_bottom);
        this.totalTimeBottom = this.findViewById(R.id.slidepanel_time_total_bottom);
        this.forwardButton.setOnClickListener(this);
        this.playPauseView.setOnClickListener(this);
        this.playPauseLayout.setOnClickListener(new PanelClickListener(this));
        // Starts in the paused look; onResume then corrects it from the player's real state.
        this.playPauseView.setPaused();
        this.recordButton.setOnClickListener(this.recordClickListener);
        try {
            this.forwardButton.setColorFilter(Color.BLACK);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.songName = this.findViewById(R.id.text_songName);
        this.songAlbum = this.findViewById(R.id.text_songAlb);
        this.bottomSongName = this.findViewById(R.id.txt_bottom_SongName);
        this.bottomSongAlbum = this.findViewById(R.id.txt_bottom_SongAlb);


        // The adapter starts with its own empty list until setSongs swaps in the loaded songs.
        this.songAdapter = new SongAdapter(this.context, new ArrayList<>());
        this.songAdapter.listener = new SongPlayListener(this);
        ((ListView) this.findViewById(R.id.list_songs)).setAdapter(this.songAdapter);
        this.panelLayout = this.findViewById(R.id.sliding_layout);
        this.panelLayout.addPanelSlideListener(new PanelStateListener(this));

    }

    /**
     * From API 23 on, the storage permission is checked at runtime. If it is missing, a request
     * with code 1 is made and false is returned at once; the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {

                Log.v(TAG, "Permission is revoked");
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    /**
     * Puts the given song object into the adapter's list at the matching position, so its new
     * state is drawn. If no entry matches, nothing is replaced, but the list is still redrawn.
     */
    public final void refreshSong(Song song) {
        SongAdapter adapter = this.songAdapter;
        List<Song> list = adapter.songs;
        if (list != null && song != null) {
            int indexOf = list.indexOf(song);
            // not the same instance: look the song up by its id
            if (indexOf == -1) {
                for (int i = 0; i < adapter.songs.size(); i++) {
                    // The id match is case-insensitive, so ids "ABC" and "abc" count as the same
                    // song.
                    if (adapter.songs.get(i).id.equalsIgnoreCase(song.id)) {
                        indexOf = i;
                        break;
                    }
                }
            }
            if (indexOf >= 0 && indexOf < adapter.songs.size()) {
                adapter.songs.set(indexOf, song);
            }
        }
        // Runs even for a null song or list, so a redraw always happens.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_music);

        // image loader with a 50 MB disk cache and last-in-first-out task order
        Context applicationContext = this.getApplicationContext();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(applicationContext);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(52428800);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());

        // initPlayer and bindViews both read this.context, so it must be set before either is
        // called.
        this.context = this;
        this.initPlayer();


        this.bindViews();

        // The thread pool executor lets this task run alongside other AsyncTasks rather than
        // queued behind them on the serial executor.
        new SongLoaderTask(this.context, new SongsHost(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        // Throws if the theme provides no action bar.
        Objects.requireNonNull(this.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setLogo(R.mipmap.ic_launcher);

        bottomBar = findViewById(R.id.bar);
        bottomBar.inflateMenu(R.menu.bottom_bar_menu);
        bottomBar.setOnMenuItemClickListener(new MenuClickListener(this));
        bottomBar.setNavigationOnClickListener(new NavClickListener(this));

        FloatingActionButton fab = findViewById(R.id.fav);
        fab.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        fab.setRippleColor(Color.BLACK);

        final String appId = getString(R.string.AppId);
        MobileAds.initialize(this, appId);
        adViewTop = findViewById(R.id.adView);
        adViewBottom = findViewById(R.id.adView1);
        AdRequest adRequest;


        // One request object is reused for both banners.
        adRequest = new AdRequest.Builder().build();

        adViewTop.loadAd(adRequest);
        adViewBottom.loadAd(adRequest);

        SmartRate.Rate(
                this,
                "Rate Us",
                "Tell others what you think about this app",
                "Continue",
                "Please take a moment and rate us on Google Play",
                "click here",
                "Ask me later",
                "Never ask again",
                "Cancel",
                "Thanks for the feedback", getResources().getColor(R.color.colorAccent),
                4,
                48,
                72
        );

    }

    /**
     * Detaches and releases the player; any exception, including one from a null player, is
     * printed so that super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (this.player != null) {
                this.player.listener = null;
            }

            this.player.release(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Whatever the user answered, the player, the views and song loading are all set up again and
     * another SongLoaderTask starts. The log line is written only when the first permission was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + " was " + grantResults[0]);
        }

        this.context = this;
        this.initPlayer();


        this.bindViews();

        new SongLoaderTask(this.context, new SongsHost(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Callbacks reach this activity only while it is started; onCreate has already created the
     * player by this point.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            if (this.player != null) {
                this.player.listener = this;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Detaching here stops the player from updating views that are no longer visible.
     */
    @Override
    public void onStop() {
        try {
            if (this.player != null) {
                this.player.listener = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        super.onStop();
    }

    /**
     * Forward skips to the player's next song. Play toggles pause and play on currentSong and sets
     * the icon itself; with no current song the tap does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_forward:
                this.player.next();
                break;
            case R.id.btn_play:
                if (this.currentSong != null) {
                    if (this.player.isPlaying()) {
                        this.player.pause();
                        ((PlayPauseView) view).setPaused();
                    } else {
                        this.player.play(this.currentSong);
                        ((PlayPauseView) view).setPlaying();
                    }
                }
        }

    }

    @Override
    public void onBackPressed() {
        if (panelExpanded) {
            panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
            // Suppresses the exit animation before finishing.
            overridePendingTransition(0, 0);
            finish();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Brings the icon back in line with the player after time spent in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.player.isPlaying()) {
            this.playPauseView.setPlaying();
        } else {
            this.playPauseView.setPaused();
        }
    }
}
