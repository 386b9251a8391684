/*
 * Shows a splash screen whose progress is driven by a ProgressTask that java.util.Timer runs every
 * 10 ms on its own background thread, starting at once. The static accessors give that task the
 * bar, the timer and the counter.
 */
package com.torlelio.goodiesradio2;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.radio.main.ProgressTask;

import java.util.Timer;

public class Splash extends AppCompatActivity {
    public int progress = 0;
    public ProgressBar progressBar;
    public TextView textView;
    public Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        textView = findViewById(R.id.textView);
        textView.setText("");
        timer = new Timer();
        // A delay of 0 with a 10 ms period, so the first run happens immediately.
        timer.schedule(new ProgressTask(this), 0, 10);


    }

    public static ProgressBar getProgressBar(Splash splash) {
        return splash.progressBar;
    }

    public static Timer getTimer(Splash splash) {
        return splash.timer;
    }

    public static int getProgress(Splash splash) {
        return splash.progress;
    }

    // returns the value before the increment
    public static int incrementProgress(Splash splash) {
        return splash.progress++;
    }
}
