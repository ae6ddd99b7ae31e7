/*
 * Starts a raw sound resource and releases its MediaPlayer when playback completes. When create
 * fails and returns null, nothing plays and no error is raised.
 */
package common;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a raw sound once.
 */
public class SoundPlayer {

    public static void play(Context context, int rawResId) {
        MediaPlayer player = MediaPlayer.create(context, rawResId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
