/*
 * Scores how near a tag is from its recent reads. Each addNewRecord stores a timestamped RSSI in a
 * queue. getResult drops reads older than five seconds, counts those from the last second along
 * with their mean RSSI, turns that pair into a 0–100 notation with calculateNotation, and maps the
 * notation to a state and a color. Thresholds come from defaults or from the activity's
 * preferences and can be changed later.
 */
package com.zebra.finditservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class TagLocationStats implements Serializable {
    public final static String TAG = "TagLocationInfo";
    // Consts
    private static final int DELAY_KEEPING_DATA = 1000*5;
    /**
     * Only reads this recent feed the rate and the RSSI average.
     */
    private static final int DELAY_TO_CALCULATE_X_RATE = 1000;

    final static public String READ_RATE_PREF = "read_rate_threshold";
    final static public int READ_RATE_THRESHOLD_DEFAULT = 20;
    final static public String RSSI_PREF = "rssi_threshold";
    final static public short RSSI_THRESHOLD_DEFAULT = -45;

    private final String epc;
    private int readRateThreshold;
    private short rssiThreshold;
    BlockingQueue<TagLocationRecord> records = new LinkedBlockingQueue<>();

    public TagLocationStats(String epc) {
        this.epc = epc;
        this.readRateThreshold = READ_RATE_THRESHOLD_DEFAULT;
        this.rssiThreshold = RSSI_THRESHOLD_DEFAULT;
    }

    public TagLocationStats(String epc, Activity activity) {
        this.epc = epc;
        // Preferences are stored under the file name TAG; missing keys fall back to the defaults.
        SharedPreferences pref = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        this.readRateThreshold = pref.getInt(READ_RATE_PREF, READ_RATE_THRESHOLD_DEFAULT);
        // Stored as an int and narrowed to short.
        this.rssiThreshold = (short) pref.getInt(RSSI_PREF, RSSI_THRESHOLD_DEFAULT);
    }

    public String getEpc(){
        return this.epc;
    }

    public void updateReadRateThreshold(int readRateThreshold) {
        this.readRateThreshold = readRateThreshold;
    }

    public void updateRssiThreshold(short rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }

    public void addNewRecord(short RSSI) {
        this.records.offer(new TagLocationRecord(System.currentTimeMillis(), RSSI));
    }

    public TagLocationResult getResult() {
        TagLocationResult.Results result;
        int readRateOverLastSecond = 0;
        int readRateOverHistoryDataBase = 0;
        int notation;
        int colorResult;
        short rssiAvg = 0;
        // LinkedBlockingQueue iterators are weakly consistent, so removing the current record
        // inside the loop does not throw.
        for(TagLocationRecord line : records) {
            synchronized (records){
                // Delete old records:
                if(System.currentTimeMillis() - line.getTimestamp() > DELAY_KEEPING_DATA) {
                    this.records.remove(line);
                    continue;
                } else {
                    readRateOverHistoryDataBase++;
                }

                if (System.currentTimeMillis() - line.getTimestamp() > DELAY_TO_CALCULATE_X_RATE)
                    continue;

                readRateOverLastSecond ++;
                rssiAvg += line.getRssi();
            }
        }
        // Integer division; with no reads in the last second, rssiAvg stays 0 and the notation is
        // 0.
        if (readRateOverLastSecond != 0)
            rssiAvg /= readRateOverLastSecond;

        notation = calculateNotation(readRateOverLastSecond, rssiAvg);
        // Example with the defaults: 12 reads averaging -55 score 30 + 30 = 60, which is CLOSE; 25
        // reads averaging -40 score 40 + 60 = 100, which is FOUND.
        if (notation >= 70) {
            result = TagLocationResult.Results.FOUND;
            colorResult = R.color.tag_location_found;
        } else if (notation >= 40) {
            result = TagLocationResult.Results.CLOSE;
            colorResult = R.color.tag_location_close;
        } else if (notation != 0){
            result = TagLocationResult.Results.DETECTED;
            colorResult = R.color.tag_location_detected;
        } else {
            result = TagLocationResult.Results.NOT_DETECTED;
            colorResult = R.color.tag_location_not_detected;
        }

        return new TagLocationResult(
                result,
                colorResult,
                notation,
                readRateOverHistoryDataBase,
                readRateOverLastSecond,
                rssiAvg);
    }

    private int calculateNotation(int xRate, short rssiAvg) {
        // No reads gives 0 whatever the RSSI, which getResult reports as NOT_DETECTED; with the
        // default thresholds any read gives at least 10 + 10 = 20.
        if (xRate == 0) return 0;

        int notation = 0;
        // Read-rate part with the default threshold 20: 20 or more reads give 40, 10–19 give 30,
        // 8–9 give 20 and fewer than 8 give 10.
        if(xRate >= this.readRateThreshold) {
            notation += 40;
        } else if(xRate < this.readRateThreshold && xRate >= (int)Math.max(0, this.readRateThreshold*0.5)) {
            notation += 30;
        } else if(xRate < (int)Math.max(0, this.readRateThreshold*0.6)&& xRate >= (int)Math.max(0, this.readRateThreshold*0.4)) {
            notation += 20;
        } else if(xRate < (int)Math.max(0, this.readRateThreshold*0.4)) {
            notation += 10;
        }

        // RSSI part with the default threshold -45: -45 or above gives 60, -65 to -46 gives 30 and
        // below -65 gives 10.
        if(rssiAvg >= this.rssiThreshold) {
            notation += 60;
        } else if(rssiAvg < this.rssiThreshold && rssiAvg >= this.rssiThreshold-20) {
            notation += 30;
        } else if(rssiAvg < this.rssiThreshold-20) {
            notation += 10;
        }

        return notation;
    }
}
