/* Stand-in for the reader SDK and the reader, neither of which can be had here. */
package com.zebra.rfid.api3;

/** The stand-in sends no status events. */
public class RfidStatusEvents {
}
