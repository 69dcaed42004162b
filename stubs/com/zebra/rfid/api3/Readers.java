/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Lists the readers paired with this device; a caller pairs stand-in readers with pair(). */
public class Readers {
    private static final List<ReaderDevice> paired = new CopyOnWriteArrayList<>();

    /**
     * Both arguments are ignored; the real SDK uses them to reach readers.
     */
    public Readers(Context context, ENUM_TRANSPORT transport) {
    }

    public static void pair(RFIDReader reader) {
        paired.add(new ReaderDevice(reader));
    }

    public static void unpair(RFIDReader reader) {
        paired.removeIf(device -> device.getRFIDReader() == reader);
    }

    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() {
        return new ArrayList<>(paired);
    }
}
