/*
 * Plays short sounds from raw resources through one MediaPlayer per instance, so an instance plays
 * at most one sound at a time. A request either cuts off the current sound when override is set,
 * or is dropped while a sound is still playing. Each enum constant maps a beep kind to a raw
 * resource id.
 */
package com.zebra.finditservice;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

class BeepController {

    private static final String TAG = "BeepController";
    private final Context context;
    private final MediaPlayer mediaPlayer;

    public BeepController(Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Any exception from playback is swallowed, so a failed beep never reaches the caller.
     */
    public void beep(BeepTypes beep, boolean override) {
        try {
            playSound(beep.getResourceId(), override);
        } catch (Exception e) {
            return;
        }
    }

    private void playSound(int resId, boolean override) {
        // An id of 0 is skipped without touching the player.
        if (resId == 0) {
            return;
        }
        try {
            if (override) {
                mediaPlayer.stop();
            }
            if (mediaPlayer.isPlaying()) {
                return;
            }
            // reset returns the player to its idle state, which setDataSource needs after an
            // earlier play.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "Unable to play sound", e);
        }
    }

    public enum BeepTypes {
        NEW_TAG(R.raw.beep_new_tag),
        READ(R.raw.beep_read),
        SCAN_DONE(R.raw.beep_scan_done),
        BEEP_FOUND(R.raw.beep_new_tag),
        BEEP_CLOSE(R.raw.beep2_100),
        BEEP_DETECTED(R.raw.beep2_150),
        BEEP_ISOLATED(R.raw.beep_isolate);

        private final int resourceId;

        BeepTypes(int resource) {
            this.resourceId = resource;
        }

        public int getResourceId() {
            return resourceId;
        }
    }
}
