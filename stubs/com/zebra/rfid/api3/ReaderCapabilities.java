/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

public class ReaderCapabilities {
    /** The power table: 0, 10, ..., 300. */
    public int[] getTransmitPowerLevelValues() {
        // Fixed here; real readers report theirs.
        int[] values = new int[31];
        for (int i = 0; i < values.length; i++) {
            values[i] = i * 10;
        }
        return values;
    }
}
