/*
 * Checks TagLocationStats' time windows. Reads from the last second give the rate and the average,
 * and reads within five seconds give the historic rate.
 */
package com.zebra.finditservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TagLocationStatsTest {

    @Test
    public void ratesAndAveragesTheLastSecondAndDropsReadsOlderThanFiveSeconds() {
        TagLocationStats stats = new TagLocationStats("E28011700000020F1A2B3C01");
        long now = System.currentTimeMillis();
        // Backdated reads: one 6 s old that should be dropped, and one 3 s old that counts only in
        // the historic rate.
        stats.records.offer(new TagLocationRecord(now - 6000, (short) -30));
        stats.records.offer(new TagLocationRecord(now - 3000, (short) -90));
        stats.addNewRecord((short) -40);
        stats.addNewRecord((short) -51);

        TagLocationResult result = stats.getResult();

        assertEquals(2, result.getReadRate());
        // (-40 + -51) / 2 is -45.5, and Java's int division, which truncates toward zero, gives
        // -45.
        assertEquals(-45, result.getRssiAverage());
        assertEquals(3, result.getReadRateFromHistoric());
        assertEquals(3, stats.records.size());
    }
}
