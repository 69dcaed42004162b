/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

/** A tag in the field as the isolate action sees it: directions in radians, notation 0 to 100. */
public class TagIsolateInfo {
    private final TagData tagData;
    private final float pitchDirection;
    private final float yawDirection;
    private final float notation;

    public TagIsolateInfo(TagData tagData, float pitchDirection, float yawDirection, float notation) {
        this.tagData = tagData;
        this.pitchDirection = pitchDirection;
        this.yawDirection = yawDirection;
        this.notation = notation;
    }

    public TagData getTagData() {
        return tagData;
    }

    public float getPitchDirection() {
        return pitchDirection;
    }

    public float getYawDirection() {
        return yawDirection;
    }

    public float getNotation() {
        return notation;
    }
}
