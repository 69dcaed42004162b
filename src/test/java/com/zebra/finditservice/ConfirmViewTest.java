/*
 * Tests ConfirmView in the host activity: counting the tags the layout's mask matches, the
 * feedback shown, vibrated and played, the order of the confirmed list across runs, a
 * host-supplied reader, and a restart after reads arrive while stopped. Each test places tags,
 * starts the host and waits for the connection before confirming.
 */
package com.zebra.finditservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.finditservice.example.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmViewTest extends HostTestBase {

    private ConfirmView view;

    private String counter() {
        return ((TextView) view.findViewById(R.id.number_text)).getText().toString();
    }

    /**
     * Three of these tags match the layout's mask and OTHER_TAG does not, so a run over this field
     * counts 3. Sounds are recorded before the host starts so the create listener sees the views'
     * players.
     */
    private void startConfirmingTags() throws InterruptedException {
        reader.placeTag(TAG_1, -52);
        reader.placeTag(TAG_2, -40);
        reader.placeTag(TAG_3, -61);
        reader.placeTag(OTHER_TAG, -45);
        recordSounds();
        view = startHost(true).findViewById(R.id.confirm_view);
        waitFor("the reader to connect", reader::isConnected);
        view.startConfirm();
    }

    @Test
    public void confirmsTheTagsThatTheLayoutsMaskMatches() throws InterruptedException {
        // Listed first so that the one update thread this confirm starts can be picked out
        // afterwards.
        List<Thread> others = updateThreads();
        startConfirmingTags();
        waitFor("three tags counted", () -> counter().equals("3"));
        Thread updater = startedUpdateThread(others);
        assertEquals(View.VISIBLE, view.findViewById(R.id.tag_counter).getVisibility());
        assertEquals(activity.getString(R.string.items_found),
                ((TextView) view.findViewById(R.id.label_confirm)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.sub_label_confirm).getVisibility());
        GradientDrawable inner = (GradientDrawable) ((ImageView) view.findViewById(R.id.inner_circle)).getDrawable();
        waitFor("the circles to turn green", () -> inner.getColor().getDefaultColor() == 0xff00864f);
        waitFor("the CLOSE vibration", () -> vibrator().isVibrating());
        // The vibrator pattern is: wait 0 ms, vibrate 100, pause 1000, vibrate 100.
        assertArrayEquals(new long[]{0, 100, 1000, 100}, vibrator().getPattern());
        waitFor("the BEEP_FOUND sound", () -> played(R.raw.beep_new_tag));

        view.stopConfirm();
        // A fourth matching tag appears after the stop, and the counter must still read 3.
        reader.placeTag("E28011700000020F1A2B3C04", -50);
        waitForStop("the vibration to stop", () -> !vibrator().isVibrating());
        waitForStop("the update thread to end", () -> !updater.isAlive());
        // 1.5 s with the clock running gives any leftover read or update time to show before the
        // checks.
        pass(1500);
        assertFalse(vibrator().isVibrating());
        assertEquals("3", counter());
    }

    @Test
    public void listsTheConfirmedTagsStrongestFirstAndTagsNoLongerReadLast() throws InterruptedException {
        reader.placeTag(OTHER_TAG, -30);
        view = startHost(true).findViewById(R.id.confirm_view);
        waitFor("the reader to connect", reader::isConnected);
        view.startConfirm(OTHER_TAG);
        waitFor("the first tag counted", () -> counter().equals("1"));
        view.stopConfirm();

        // These RSSI values are -60, -40 and -50, so strongest first gives TAG_2, TAG_3, TAG_1.
        // OTHER_TAG is outside the mask, so it is no longer read and must come last.
        reader.placeTag(TAG_1, -60);
        reader.placeTag(TAG_2, -40);
        reader.placeTag(TAG_3, -50);
        view.startConfirm();
        // OTHER_TAG stays counted from the first run, so three new matches make 4.
        waitFor("four tags counted", () -> counter().equals("4"));
        pass(1200);
        assertEquals(Arrays.asList(TAG_2, TAG_3, TAG_1, OTHER_TAG), view.getConfirmedTags());
    }

    @Test
    public void confirmsThroughAReaderThatTheHostProvides() throws InterruptedException {
        reader.placeTag(TAG_1, -52);
        reader.placeTag(TAG_2, -40);
        // Built in steps so the reader is handed to the view after create and before the activity
        // starts. The reader is never paired.
        controller = Robolectric.buildActivity(HostActivity.class).create();
        activity = controller.get();
        view = activity.findViewById(R.id.confirm_view);
        view.useRfidReader(reader);
        controller.start().resume().visible();
        view.startConfirm();
        waitFor("two tags counted", () -> counter().equals("2"));
    }

    @Test
    public void aReadEventWhileStoppedDoesNotBreakTheNextStart() throws InterruptedException {
        startConfirmingTags();
        waitFor("three tags counted", () -> counter().equals("3"));
        // The isolate action keeps reading while confirming is stopped, so the confirm stream gets
        // null batches.
        ((IsolateView) activity.findViewById(R.id.isolate_view)).startIsolate();
        pass(300);
        view.stopConfirm();
        pass(300);
        // There are no assertions: the test checks only that stopping and restarting the confirm
        // after those events raises nothing.
        view.startConfirm();
        pass(300);
    }
}
