/*
 * Pauses the shared ProgressTracker when the system sends the audio-becoming-noisy broadcast;
 * because equals is called on the constant, a null action is ignored like any other action.
 */
package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Helps ensure we stop playing anything when headphones are unplugged.
 */
public class NoisyReceiver extends BroadcastReceiver {
    public final ProgressTracker monitor;

    public NoisyReceiver(ProgressTracker monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            monitor.pause();
        }
    }
}
