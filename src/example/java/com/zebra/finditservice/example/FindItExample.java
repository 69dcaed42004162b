/*
 * Fills a reader's field with four tags, pairs that reader and starts the host activity. It then
 * runs a confirm and an isolate one after the other and prints what each view shows after two
 * seconds of main-loop time. Each action is started, given time, read and stopped before the next
 * one starts. The reader is unpaired at the end because the paired list in Readers is static.
 */
package com.zebra.finditservice.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.zebra.finditservice.ConfirmView;
import com.zebra.finditservice.IsolateView;
import com.zebra.finditservice.R;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.Readers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the host under Robolectric with a paired stand-in reader and prints what the views show:
 * mvn test -Dtest=FindItExample
 */
@RunWith(RobolectricTestRunner.class)
public class FindItExample {

    @Test
    public void run() throws InterruptedException {
        RFIDReader reader = new RFIDReader("Stand-in reader");
        // This is the only tag with a direction: yaw 30 degrees and notation 70. So, as in
        // IsolateViewTest, the isolate run should show Close and turn the radar to 30.
        reader.placeTag("E28011700000020F1A2B3C01", -52, (float) Math.toRadians(30), 0.1f, 70);
        reader.placeTag("E28011700000020F1A2B3C02", -40);
        reader.placeTag("E28011700000020F1A2B3C03", -61);
        // This tag is outside the host layout's mask, so the confirm counter should stop at 3.
        reader.placeTag("3005FB63AC1F3681EC880468", -45);
        Readers.pair(reader);

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ConfirmView confirmView = activity.findViewById(R.id.confirm_view);
        IsolateView isolateView = activity.findViewById(R.id.isolate_view);
        // Gives the view's connection to the paired reader time to complete before any action
        // starts.
        runMainLoop(500);

        confirmView.startConfirm();
        runMainLoop(2000);
        System.out.println("Counter: " + ((TextView) confirmView.findViewById(R.id.number_text)).getText());
        System.out.println("Label: " + ((TextView) confirmView.findViewById(R.id.label_confirm)).getText());
        System.out.println("Confirmed tags: " + confirmView.getConfirmedTags());
        confirmView.stopConfirm();

        isolateView.startIsolate();
        runMainLoop(2000);
        System.out.println("Isolate status: " + ((TextView) isolateView.findViewById(R.id.detection_status)).getText());
        System.out.println("Radar rotation: " + isolateView.findViewById(R.id.radar).getRotation());
        isolateView.stopIsolate();
        runMainLoop(300);
        Readers.unpair(reader);
    }

    /** Lets the main thread run what the reader's and the views' threads post to it. */
    private static void runMainLoop(long millis) throws InterruptedException {
        // Steps 20 ms at a time, advancing the paused main-looper clock and real time together. So
        // 500 ms is 25 steps, and a value that is not a multiple of 20 rounds up.
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
