/*
 * Holds one parking trip across three phases (vacated, searching, parked), each with a timestamp,
 * coordinates and battery level, plus predicted vehicles, recording locations and device usage
 * stats. getHeader and toCSV produce matching delimited columns, with the usage stats last and
 * distanceCovered supplying the first column.
 */
package io.predict.testapp.parktag;

import android.content.Context;
import android.location.Location;

import io.predict.PredictUtils;
import io.predict.UsageStats;

import java.io.Serializable;

public class TripDetails implements Serializable {

    public String vacatedPredictedVehicle = "";
    public String parkedPredictedVehicle = "";
    public long recordingStartTime = System.currentTimeMillis();
    public Location recordingStartLocation = null;
    public Location recordingEndLocation = null;

    /**
     * Zero means the phase was never stamped; toCSV writes an empty cell for it instead of a
     * formatted time.
     */
    public long vacatedTimeStamp = 0;
    public long searchingTimeStamp = 0;
    public long parkedTimeStamp = 0;
    /**
     * Coordinates default to 0, and distanceCovered treats a 0,0 pair as unset.
     */
    public double vacatedLat, vacatedLon;
    public double searchingLat, searchingLon;
    public double parkedLat, parkedLon;
    public float vacatedBatteryLvl;
    public float searchingBatteryLvl;
    public float parkedBatteryLvl;

    public UsageStats deviceUsageData = new UsageStats();


    /**
     * Column order must stay in step with toCSV: distance, three times, six coordinates, three
     * battery levels, then the usage-stats columns.
     */
    public static String getHeader(String delim) {

        return "distance_meter" + delim + "vacated_time" + delim + "searching_time" + delim + "parked_time" + delim +
                "vacated_latitude" + delim + "vacated_longitude" + delim + "searching_latitude" + delim + "searching_longitude" + delim + "parked_latitude" + delim + "parked_longitude" + delim +
                "vacated_battery_level" + delim + "searching_battery_level" + delim + "parked_battery_level" + delim + UsageStats.csvHeader(delim);
    }

    public String toCSV(String delim, Context c) {


        // Predicted vehicles and recording locations are not written; a trip with no searching
        // phase gets an empty searching-time cell but 0.0 searching coordinates.
        return distanceCovered() + delim + (vacatedTimeStamp == 0 ? "" : PredictUtils.formatTimestamp(vacatedTimeStamp)) + delim + (searchingTimeStamp == 0 ? "" : PredictUtils.formatTimestamp(searchingTimeStamp)) + delim + (parkedTimeStamp == 0 ? "" : PredictUtils.formatTimestamp(parkedTimeStamp)) + delim +
                vacatedLat + delim + vacatedLon + delim + searchingLat + delim + searchingLon + delim + parkedLat + delim + parkedLon + delim +
                vacatedBatteryLvl + delim + searchingBatteryLvl + delim + parkedBatteryLvl + delim + deviceUsageData.toCsvRow(delim);
    }

    /**
     * Straight-line meters from the vacated to the parked point via Location.distanceBetween, or
     * -1 if either point is 0,0 or the call throws, so a trip never marked vacated shows -1.
     */
    public double distanceCovered() {
        try {
            if (vacatedLat == 0 && vacatedLon == 0) {
                return -1;
            } else if (parkedLat == 0 && parkedLon == 0) {
                return -1;
            } else {
                float[] results = new float[1];
                Location.distanceBetween(vacatedLat, vacatedLon, parkedLat, parkedLon, results);
                return results[0];
            }
        } catch (Exception e) {
            return -1;
        }
    }
}
