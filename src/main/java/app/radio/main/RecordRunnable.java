/*
 * Copies the raw bytes from the current stream URL into a new file named record_ plus the current
 * millis in the public Music directory. It runs on the background thread that RecordClickListener
 * starts. The URL is read once, in the constructor, so changing songs during a recording keeps
 * saving the first stream.
 */
package app.radio.main;

import android.os.Environment;

import com.torlelio.goodiesradio2.MusicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves the current song's stream to a file in the public Music folder while the record toggle
 * stays checked.
 */
public class RecordRunnable implements Runnable {

    public final MusicActivity activity;
    public final String url;

    /**
     * Takes the stream URL on the calling thread, when recording starts.
     */
    public RecordRunnable(MusicActivity activity) {
        this.activity = activity;
        this.url = activity.player.currentSong.streamUrl;
    }

    @Override public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            // The result of mkdirs is not checked; if the directory is still missing,
            // FileOutputStream throws and the catch below prints it.
            dir.mkdirs();
            OutputStream out = new FileOutputStream(new File(dir, "record_" + System.currentTimeMillis() + ".mp3"));
            // Bytes are written as they arrive, in chunks of up to 8192, without decoding.
            byte[] buffer = new byte[8192];
            int read;
            // Stops at the end of the stream or at the first read after the toggle goes off.
            while (activity.recordButton.isChecked() && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
