/*
 * Plays one of two looping vibration patterns, CLOSE or FOUND, through the system Vibrator and
 * remembers which one runs, so a repeated request leaves it playing; stopVibrating() cancels it
 * and clears that memory.
 */
package com.zebra.finditservice;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Controls Vibration
 */
class VibrationController {
    private final static String TAG = "VibrationController";
    private final Vibrator vibrator;
    private String type = "";
    private boolean isVibrating;

    public final static int STRENGTH_LOW = 0x0A;
    public final static int STRENGTH_MEDIUM = 0x64;
    public final static int STRENGTH_HIGH = 0xFF;


    public VibrationController(Context context) {
        vibrator = context.getSystemService(Vibrator.class);
        isVibrating = false;
    }

    public void vibrate(String type) {
        // A request for the type already playing returns at once, so callers can repeat it each
        // tick without restarting the pattern.
        if (type.equals(this.type))
            return; // Dont recreate

        if (isVibrating) {
            stopVibrating();
        }

        // Amplitudes pair with timings entry by entry; 0 means off.
        long[] timings = new long[0];
        int[] amplitudes = new int[0];
        // Repeat index 1 loops the waveform from its second entry until cancel(), so the last and
        // first on-segments run back to back on each pass.
        int repeat = 1;

        switch (type) {

            case "CLOSE":
                timings = new long[]{0, 100, 1000, 100};
                amplitudes = new int[]{0, STRENGTH_MEDIUM, 0, STRENGTH_MEDIUM};
                break;


            case "FOUND":
                timings = new long[]{0, 100, 75, 100};
                amplitudes = new int[]{0, STRENGTH_HIGH, 0, STRENGTH_HIGH};
                break;
            default:
                // Any other type plays nothing: a running vibration was stopped above.
                this.type = "";
                return;
        }

        VibrationEffect vibe = VibrationEffect.createWaveform(timings, amplitudes, repeat);
        vibrator.vibrate(vibe);
        Log.d(TAG, "Vibrating" + type);
        this.type = type;
        isVibrating = true;
    }

    public void stopVibrating() {
        vibrator.cancel();
        isVibrating = false;
        type = "";
    }
}
