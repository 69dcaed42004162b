/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the listeners that the reader tells of each read, and the event flags. */
public class Events {
    private final List<RfidEventsListener> listeners = new CopyOnWriteArrayList<>();
    private boolean readerDisconnectEvent;
    private boolean inventoryStartEvent;
    private boolean inventoryStopEvent;
    private boolean tagReadEvent;
    private boolean scanDataEvent;

    public void addEventsListener(RfidEventsListener listener) {
        listeners.add(listener);
    }

    void notifyRead() {
        RfidReadEvents event = new RfidReadEvents();
        for (RfidEventsListener listener : listeners) {
            // Every listener gets every read here, whatever setTagReadEvent set. With the real
            // SDK, read events come only once enabled.
            listener.eventReadNotify(event);
        }
    }

    public void setReaderDisconnectEvent(boolean enable) {
        readerDisconnectEvent = enable;
    }

    public void setInventoryStartEvent(boolean enable) {
        inventoryStartEvent = enable;
    }

    public void setInventoryStopEvent(boolean enable) {
        inventoryStopEvent = enable;
    }

    public void setTagReadEvent(boolean enable) {
        tagReadEvent = enable;
    }

    public void setScanDataEvent(boolean enable) {
        scanDataEvent = enable;
    }
}
