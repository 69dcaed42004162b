/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

/** Tells a listener that the reader has read its field; the tags are fetched from Actions. */
public class RfidReadEvents {
}
