/*
 * Immutable pair of a millisecond timestamp and an RSSI reading, one per tag read, which
 * TagLocationStats ages out and averages.
 */
package com.zebra.finditservice;

import java.io.Serializable;

class TagLocationRecord implements Serializable {
    private final long timeStamp;
    private final short rssi;

    public TagLocationRecord(long timeStamp, short rssi) {
        this.timeStamp = timeStamp;
        this.rssi = rssi;
    }

    public long getTimestamp() {
        return timeStamp;
    }

    public short getRssi() {
        return rssi;
    }
}
