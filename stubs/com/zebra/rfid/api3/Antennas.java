/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

import java.util.HashMap;
import java.util.Map;

/** The reader has one antenna, numbered 1. */
public class Antennas {
    private final Map<Integer, AntennaRfConfig> rfConfigs = new HashMap<>();

    public static class AntennaRfConfig {
        private int transmitPowerIndex;
        private long tari;

        public void setTransmitPowerIndex(int transmitPowerIndex) {
            this.transmitPowerIndex = transmitPowerIndex;
        }

        public void setTari(long tari) {
            this.tari = tari;
        }
    }

    public synchronized AntennaRfConfig getAntennaRfConfig(int antenna) {
        return rfConfigs.computeIfAbsent(antenna, id -> new AntennaRfConfig());
    }

    public synchronized void setAntennaRfConfig(int antenna, AntennaRfConfig config) {
        rfConfigs.put(antenna, config);
    }

    public short[] getAvailableAntennas() {
        // Always antenna 1 here; the real SDK reports the connected reader's antennas.
        return new short[]{1};
    }
}
