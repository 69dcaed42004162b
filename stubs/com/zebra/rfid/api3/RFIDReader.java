/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A reader and its field: a caller places tags in the field with placeTag, and the actions read
 * them while the reader is connected.
 */
public class RFIDReader {
    private final String hostName;
    private final Map<String, TagIsolateInfo> field = new ConcurrentHashMap<>();
    private volatile boolean connected;

    public final ReaderCapabilities ReaderCapabilities = new ReaderCapabilities();
    public final Config Config = new Config();
    public final Events Events = new Events();
    public final Actions Actions = new Actions(this);

    public RFIDReader(String hostName) {
        this.hostName = hostName;
    }

    /** A tag with no direction, for confirming. */
    public void placeTag(String epc, int peakRSSI) {
        placeTag(epc, peakRSSI, Float.NaN, Float.NaN, 0);
    }

    /**
     * @param peakRSSI in dBm, negative, such as -40
     * @param yaw      radians, NaN when the direction is unknown
     * @param pitch    radians
     * @param notation 0 to 100: how near the tag is
     */
    public void placeTag(String epc, int peakRSSI, float yaw, float pitch, float notation) {
        field.put(epc, new TagIsolateInfo(new TagData(epc, (short) peakRSSI), pitch, yaw, notation));
    }

    List<TagIsolateInfo> readField() {
        return new ArrayList<>(field.values());
    }

    public String getHostName() {
        return hostName;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() throws InvalidUsageException, OperationFailureException {
        // Only sets a flag; the real SDK opens a connection to the reader.
        connected = true;
    }

    public void disconnect() throws InvalidUsageException, OperationFailureException {
        connected = false;
    }

    public void PostConnectReaderUpdate() {
    }

    public VersionInfo versionInfo() {
        return new VersionInfo();
    }
}
