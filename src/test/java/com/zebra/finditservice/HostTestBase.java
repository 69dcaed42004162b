/*
 * Shared setup for the view tests: pairs the reader, builds the example host activity, records
 * media players, exposes the vibrator and drives time. pass and waitFor step the paused
 * main-looper clock and real time in 20 ms steps, so that background threads run too. The @After
 * method destroys the activity and unpairs the reader, because the static paired list would
 * otherwise carry over into the next test.
 */
package com.zebra.finditservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.zebra.finditservice.example.HostActivity;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.Readers;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Starts the example's host activity, with the stand-in reader that each test fills. */
abstract class HostTestBase {
    static final String TAG_1 = "E28011700000020F1A2B3C01";
    static final String TAG_2 = "E28011700000020F1A2B3C02";
    static final String TAG_3 = "E28011700000020F1A2B3C03";
    /** Outside the host layout's mask. */
    static final String OTHER_TAG = "3005FB63AC1F3681EC880468";

    /**
     * A new reader for each test instance. Tests place their tags on it before or during a run.
     */
    final RFIDReader reader = new RFIDReader("Test reader");
    /**
     * Copy-on-write because the create listener may add players while a test streams over the
     * list.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    ActivityController<HostActivity> controller;
    HostActivity activity;

    HostActivity startHost(boolean paired) {
        // With paired set to false, no reader is listed, which ConnectTest uses to see the
        // failure.
        if (paired)
            Readers.pair(reader);
        // setup() runs create through visible, so the views are attached when this returns.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the views' players play the raw sounds, and keeps the players to look at. */
    void recordSounds() {
        for (BeepController.BeepTypes beep : BeepController.BeepTypes.values())
            ShadowMediaPlayer.addMediaInfo(sound(beep.getResourceId()), new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static DataSource sound(int rawId) {
        Context context = RuntimeEnvironment.getApplication();
        return DataSource.toDataSource(context,
                Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId));
    }

    boolean played(int rawId) {
        // A new DataSource is built for each comparison and matched by equality with the one the
        // player was given.
        return players.stream().anyMatch(player -> sound(rawId).equals(player.getDataSource()));
    }

    ShadowVibrator vibrator() {
        return shadowOf(activity.getSystemService(Vibrator.class));
    }

    /** The views' update threads that are alive now. */
    static List<Thread> updateThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("UI Update Thread") && thread.isAlive())
                .collect(Collectors.toList());
    }

    /** The one update thread that has started since the others were listed. */
    static Thread startedUpdateThread(List<Thread> others) {
        List<Thread> started = updateThreads();
        started.removeAll(others);
        // Fails unless exactly one new update thread has appeared.
        assertEquals(1, started.size());
        return started.get(0);
    }

    /** Runs the main thread, and lets its clock and the real one pass, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, condition, true);
    }

    /**
     * Waits for a stop to take effect with the clock stopped, so that the views' update threads,
     * which tick by that clock, don't run while the main thread stops them.
     */
    static void waitForStop(String what, BooleanSupplier stopped) throws InterruptedException {
        waitFor(what, stopped, false);
    }

    private static void waitFor(String what, BooleanSupplier condition, boolean clockRuns) throws InterruptedException {
        // Ten seconds of real time, not looper time, bound every wait.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            // Running the clock lets timed main-thread work fire. The other branch runs only the
            // work that is already due.
            if (clockRuns) {
                pass(20);
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    static void pass(long millis) throws InterruptedException {
        // Rounds up to whole 20 ms steps: pass(30) runs two steps, which is 40 ms of looper time
        // and of real time.
        for (long passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @After
    public void stopHost() throws InterruptedException {
        if (controller != null) {
            controller.pause().stop().destroy();
            // Gives posted work and background threads 200 ms after the destroy, before the reader
            // is unpaired.
            pass(200);
        }
        Readers.unpair(reader);
    }
}
