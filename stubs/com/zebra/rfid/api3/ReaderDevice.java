/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

public class ReaderDevice {
    private final RFIDReader reader;

    ReaderDevice(RFIDReader reader) {
        this.reader = reader;
    }

    public RFIDReader getRFIDReader() {
        return reader;
    }
}
