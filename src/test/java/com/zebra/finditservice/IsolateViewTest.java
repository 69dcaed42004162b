/*
 * Tests IsolateView against a tag placed with a given yaw and notation. It covers the status text
 * and radar image for each notation band, the radar turning to the tag's yaw, vibration and sound,
 * switching targets, restarting after a stop or a failed start, and the missing-target error.
 */
package com.zebra.finditservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IsolateViewTest extends HostTestBase {

    private IsolateView view;

    private void startHostWith(float yawDegrees, float notation) throws InterruptedException {
        place(TAG_1, yawDegrees, notation);
        recordSounds();
        view = startHost(true).findViewById(R.id.isolate_view);
        waitFor("the reader to connect", reader::isConnected);
    }

    private void place(String epc, float yawDegrees, float notation) {
        // RSSI is fixed at -50 and pitch at 0.1 rad. The yaw is given in degrees and turned to
        // radians, and the radar's rotation is expected back in degrees.
        reader.placeTag(epc, -50, (float) Math.toRadians(yawDegrees), 0.1f, notation);
    }

    private String status() {
        return ((TextView) view.findViewById(R.id.detection_status)).getText().toString();
    }

    private ImageView radar() {
        return view.findViewById(R.id.radar);
    }

    private void waitForRadar(String status, int image) throws InterruptedException {
        // Both must hold at once: the status text, and the drawable resource the radar image was
        // created from.
        waitFor(status + " shown", () -> status().equals(status)
                && shadowOf(radar().getDrawable()).getCreatedFromResId() == image);
    }

    @Test
    public void isolatesTheLayoutsTarget() throws InterruptedException {
        startHostWith(30, 70);
        view.startIsolate();
        waitForRadar("Close", R.drawable.cone_blue);
        waitFor("the radar to turn to the tag", () -> radar().getRotation() == 30);
        // The Close pattern: vibrate 100 ms, pause 1000 ms, vibrate 100 ms.
        assertArrayEquals(new long[]{0, 100, 1000, 100}, vibrator().getPattern());
        assertTrue(played(R.raw.beep2_100));

        assertEquals("No target epc specified", assertThrows(IllegalStateException.class,
                () -> new IsolateView(activity).startIsolate()).getMessage());
    }

    @Test
    public void switchesToAnotherTarget() throws InterruptedException {
        startHostWith(30, 90);
        place(TAG_2, -60, 70);
        view.startIsolate(TAG_1);
        waitForRadar("Found", R.drawable.cone_green);

        view.startIsolate(TAG_2);
        waitForRadar("Close", R.drawable.cone_blue);
        waitFor("the radar to turn to the new tag", () -> radar().getRotation() == -60);
    }

    @Test
    public void switchesTargetAfterTheFirstStartFailed() throws Exception {
        startHostWith(30, 90);
        place(TAG_2, -60, 70);
        // The reader drops out, so the first start fails.
        reader.disconnect();
        view.startIsolate(TAG_1);
        pass(300);

        reader.connect();
        // Switching to TAG_2 must work even though the TAG_1 start never began.
        view.startIsolate(TAG_2);
        waitForRadar("Close", R.drawable.cone_blue);
    }

    @Test
    public void isolatesTheSameTagAgainAfterAStop() throws InterruptedException {
        List<Thread> others = updateThreads();
        startHostWith(30, 90);
        view.startIsolate(TAG_1);
        waitForRadar("Found", R.drawable.cone_green);
        // Found pulses 75 ms apart, where Close pulses 1000 ms apart.
        assertArrayEquals(new long[]{0, 100, 75, 100}, vibrator().getPattern());
        Thread updater = startedUpdateThread(others);

        view.stopIsolate();
        waitForStop("the vibration to stop", () -> !vibrator().isVibrating());
        waitForStop("the update thread to end", () -> !updater.isAlive());
        // Moving the tag to notation 70 after the stop must not reach the view: the status stays
        // Found and nothing vibrates.
        place(TAG_1, 30, 70);
        pass(1000);
        assertEquals("Found", status());
        assertFalse(vibrator().isVibrating());

        view.startIsolate(TAG_1);
        // A restart on the same EPC picks up the new notation, 70, and shows Close.
        waitForRadar("Close", R.drawable.cone_blue);
    }

    @Test
    public void anyOtherVibrationStopsTheVibration() {
        VibrationController vibration = new VibrationController(RuntimeEnvironment.getApplication());
        // NOT_DETECTED after FOUND must leave the vibrator idle rather than keep the FOUND pattern
        // going.
        vibration.vibrate("FOUND");
        vibration.vibrate("NOT_DETECTED");
        assertFalse(shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void showsTheStateByTheNotationCutoffs() throws InterruptedException {
        // Below 65 is Far, 65 up to just under 80 is Close, and 80 and up is Found. Notation 0
        // shows a gray cone instead of red, and a NaN yaw shows the round radar image instead of a
        // cone.
        startHostWith(0, 64.9f);
        view.startIsolate(TAG_1);
        waitForRadar("Far", R.drawable.cone_red);
        place(TAG_1, 0, 65);
        waitForRadar("Close", R.drawable.cone_blue);
        place(TAG_1, 0, 80);
        waitForRadar("Found", R.drawable.cone_green);
        place(TAG_1, 0, 0);
        waitForRadar("Far", R.drawable.cone_gray);
        reader.placeTag(TAG_1, -50, Float.NaN, Float.NaN, 79.9f);
        waitForRadar("Close", R.drawable.radar_circle_blue);
    }

    @Test
    public void turnsTheRadarTheShortWay() throws InterruptedException {
        startHostWith(170, 70);
        view.startIsolate(TAG_1);
        waitFor("the radar to turn to 170", () -> radar().getRotation() == 170);
        place(TAG_1, -170, 70);
        // From 170 to -170 the short turn is +20 degrees, so the rotation goes on to 190 rather
        // than back through 340 degrees.
        waitFor("the radar to turn on to 190", () -> radar().getRotation() == 190);
    }
}
