/*
 * Turns media button presses and string-named broadcasts into calls on the ProgressTracker that
 * getInstance returns for the given context. A media button intent carries a KeyEvent; only
 * key-down events act, mapping play, pause, a play/pause toggle, next and previous. Other intents
 * are matched by action name: play, pause (the audio becoming noisy broadcast counts as pause),
 * next, previous, and close, which also dismisses the notification and stops
 * AudioStreamingService.
 */
package com.torlelio.goodiesradio2.v303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import app.audio.ProgressTracker;

import com.torlelio.goodiesradio2.AudioStreamingService;

public class AudioStreamingReceiver extends BroadcastReceiver {

    public ProgressTracker player;

    @Override
    public void onReceive(Context context, Intent intent) {
        player = ProgressTracker.getInstance(context);
        // With no tracker, every action is ignored, and both branches below rely on this check.
        if(player == null) return;

        if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            if (intent.getExtras() == null) {
                return;
            }

            KeyEvent key = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            if (key == null) {
                return;
            }

            // One press arrives as ACTION_DOWN then ACTION_UP; acting only on down keeps a single
            // press from toggling twice.
            if (key.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            // Key codes not listed fall out of the switch with no effect.
            switch (key.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY: {
                    player.play(player.source);
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                    player.pause();
                    break;
                }
                // The headset hook shares the toggle: playing pauses, otherwise the tracker's
                // current source is played.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play(player.source);
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_NEXT: {
                    player.next();
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    player.previous();
                    break;
                }
            }

        } else {
            player = ProgressTracker.getInstance(context);

            if (intent.getAction().equals("com.torlelio.goodiesradio2.v303.play")) {
                player.play(player.source);
            } else if (intent.getAction().equals("com.torlelio.goodiesradio2.v303.pause") ||
                        intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                player.pause();
            } else if (intent.getAction().equals("com.torlelio.goodiesradio2.v303.next")) {
                player.next();
            } else if(intent.getAction().equals("com.torlelio.goodiesradio2.v303.close")){
                // Pauses before dismissing the notification and stopping the service through the
                // tracker's own context.
                player.pause();
                player.notification.dismiss(true);

                Intent i = new Intent(player.context, AudioStreamingService.class);
                player.context.stopService(i);
            }else if (intent.getAction().equals("com.torlelio.goodiesradio2.v303.previous")) {
                player.previous();
            }
        }
    }
}
