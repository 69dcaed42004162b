/*
 * Tests how IsolateView connects. A paired reader gets connected once the host's views attach, and
 * with nothing paired, connect reports the failure text through its listener.
 */
package com.zebra.finditservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends HostTestBase {

    @Test
    public void attachingAViewConnectsThePairedReader() throws InterruptedException {
        startHost(true);
        waitFor("the reader to connect", reader::isConnected);
    }

    @Test
    public void connectReportsAMissingReader() throws InterruptedException {
        // Nothing is paired, so Readers lists no devices.
        startHost(false);
        pass(200);
        AtomicReference<String> failure = new AtomicReference<>();
        IsolateView view = activity.findViewById(R.id.isolate_view);
        // Whichever callback runs stores a non-null text, so the wait ends on success or on either
        // failure, and the equality check then tells them apart.
        view.connect(new RfidListener() {
            @Override
            public void onSuccess(Object o) {
                failure.set("connected");
            }

            @Override
            public void onFailure(Exception exception) {
                failure.set(String.valueOf(exception));
            }

            @Override
            public void onFailure(String error) {
                failure.set(error);
            }
        });
        waitFor("the connection to fail", () -> failure.get() != null);
        assertEquals("Device is not paired", failure.get());
    }
}
