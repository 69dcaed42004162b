/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

/** Keeps what is set on it. */
public class Config {
    public final Antennas Antennas = new Antennas();
    private BEEPER_VOLUME beeperVolume = BEEPER_VOLUME.HIGH_BEEP;
    private boolean ledBlinkEnable;
    private String rfidProfile = "DEFAULT";

    public void setBeeperVolume(BEEPER_VOLUME volume) throws InvalidUsageException, OperationFailureException {
        // Only stored here; the real SDK sends the setting to the reader.
        beeperVolume = volume;
    }

    public void setLedBlinkEnable(boolean enable) {
        ledBlinkEnable = enable;
    }

    public void setRFIDProfile(String profile) {
        rfidProfile = profile;
    }

    public String getRFIDProfile() throws InvalidUsageException, OperationFailureException {
        return rfidProfile;
    }
}
