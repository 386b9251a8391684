/*
 * Builds the song list on a background thread and hands it over on the main thread. doInBackground
 * reads the music.json asset and then fills songs with three hard-coded entries. onPostExecute
 * casts the callback to SongsHost and, on success, calls MusicActivity's setSongs, refreshPlayer
 * and restorePlayback in that order with the host's activity; otherwise it calls onLoadFailed.
 */
package app.songs.loader;

import android.content.Context;
import android.os.AsyncTask;

import app.media.player.SongsHost;
import app.media.player.songs.Song;

import com.torlelio.goodiesradio2.MusicActivity;
import com.torlelio.goodiesradio2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class SongLoaderTask extends AsyncTask<Void, Void, Void> {

    public final SongsCallback callback;
    public final Context context;
    /**
     * Written by doInBackground and read by onPostExecute, which AsyncTask runs after it on the
     * main thread.
     */
    public List<Song> songs;

    public SongLoaderTask(Context ctx, SongsCallback clb) {
        context = ctx;
        callback = clb;
        songs = new ArrayList<>();
    }

    @Override
    public Void doInBackground(Void... ignored) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("music.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        List<Song> results = new ArrayList<>();




        // The three entries share stream URL and title and differ only in id and duration.
        // albumArt is a drawable:// URI of a resource id, which the image loader reads.
        Song song = new Song();
        song.id = "1";
        song.streamUrl = "http://stream.example:8759/stream?1563207870165.mp3";
        song.title = "Example Station Live";
        song.desc = "";
        song.album = "";
        song.artist = "";
        song.duration = "440000";
        song.albumArt = "drawable://" + R.mipmap.ic_launcher2_round;
        results.add(song);
        Song song1 = new Song();
        song1.id = "2";
        song1.streamUrl = "http://stream.example:8759/stream?1563207870165.mp3";
        song1.title = "Example Station Live";
        song1.desc = "";
        song1.album = "";
        song1.artist = "";
        song1.duration = "44000";
        song1.albumArt = "drawable://" + R.mipmap.ic_launcher2_round;
        results.add(song1);

        Song song2 = new Song();
        song2.id = "3";
        song2.streamUrl = "http://stream.example:8759/stream?1563207870165.mp3";
        song2.title = "Example Station Live";
        song2.desc = "";
        song2.album = "";
        song2.artist = "";
        song2.duration = "4400000";
        song2.albumArt = "drawable://" + R.mipmap.ic_launcher2_round;
        results.add(song2);


        // The list is built locally and assigned only at the end, so onPostExecute sees either the
        // starting empty list or the full result.
        songs = results;

        return null;
    }


    @Override
    public void onPostExecute(Void obj) {
        super.onPostExecute(obj);
        // Success needs a non-null callback and at least one song; with the three entries above,
        // songs.size() is 3.
        if (callback != null && songs != null && songs.size() >= 1) {
            SongsHost host = (SongsHost) callback;
            // The list is stored before refreshPlayer and restorePlayback run, so both work on the
            // new songs.
            MusicActivity.setSongs(host.activity,songs);
            MusicActivity.refreshPlayer(host.activity);
            MusicActivity.restorePlayback(host.activity);
        } else {
            ((SongsHost) callback).onLoadFailed();
        }
    }

}
