/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

import android.content.Context;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * While an action runs, the reader reads its field on its own thread about every 100 ms and tells
 * the listeners of its Events. The tags read in the last cycle are then fetched from here.
 */
public class Actions {
    private static final long READ_INTERVAL = 100;
    private final RFIDReader reader;
    /** The running action, and which EPCs it reads; null while no action runs. */
    private Object action;
    private Predicate<String> target;
    private Thread readThread;
    private List<TagIsolateInfo> lastCycle = new ArrayList<>();

    public final TagConfirmAction TagConfirm = new TagConfirmAction();
    public final TagIsolateAction TagIsolate = new TagIsolateAction();

    Actions(RFIDReader reader) {
        this.reader = reader;
    }

    public class TagConfirmAction {
        public void perform(String tagID) throws InvalidUsageException, OperationFailureException {
            start(this, tagID::equalsIgnoreCase);
        }

        /** Confirms every EPC whose bits equal tagID's wherever the mask's bits are 1. */
        public void perform(String tagID, String mask) throws InvalidUsageException, OperationFailureException {
            BigInteger bits = new BigInteger(mask, 16);
            BigInteger wanted = new BigInteger(tagID, 16).and(bits);
            start(this, epc -> new BigInteger(epc, 16).and(bits).equals(wanted));
        }

        public void stop() throws InvalidUsageException, OperationFailureException {
            Actions.this.stop(this);
        }
    }

    public class TagIsolateAction {
        public void perform(Context context, String tagID) throws InvalidUsageException, OperationFailureException {
            start(this, tagID::equalsIgnoreCase);
        }

        public void stop() throws InvalidUsageException, OperationFailureException {
            Actions.this.stop(this);
        }
    }

    /** At most count tags of the last cycle. */
    public synchronized TagData[] getConfirmedTags(int count) {
        return lastCycle.stream().limit(count).map(TagIsolateInfo::getTagData).toArray(TagData[]::new);
    }

    /** The target of the last cycle, or null while it is not in the field. */
    public synchronized TagIsolateInfo getTagIsolateInfo() {
        return lastCycle.isEmpty() ? null : lastCycle.get(0);
    }

    /** A new action replaces the running one. */
    private synchronized void start(Object action, Predicate<String> matches) throws OperationFailureException {
        if (!reader.isConnected())
            throw new OperationFailureException("Reader is not connected");
        this.action = action;
        target = matches;
        readThread = new Thread(this::readLoop, "Stand-in reader " + reader.getHostName());
        readThread.start();
    }

    /** Ends the action if it runs. Once this returns, no read event comes until the next start. */
    private synchronized void stop(Object action) {
        if (this.action != action)
            return;
        this.action = null;
        target = null;
        readThread = null;
        lastCycle = new ArrayList<>();
    }

    private void readLoop() {
        while (true) {
            try {
                // Reads come every 100 ms from the tags placed on the RFIDReader, not from a radio
                // as with the real SDK.
                Thread.sleep(READ_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (readThread != Thread.currentThread())
                    return;
                List<TagIsolateInfo> cycle = new ArrayList<>();
                for (TagIsolateInfo tag : reader.readField()) {
                    if (target.test(tag.getTagData().getTagID()))
                        cycle.add(tag);
                }
                lastCycle = cycle;
                reader.Events.notifyRead();
            }
        }
    }
}
