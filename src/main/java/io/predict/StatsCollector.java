/*
 * Collects values per key into Statistics objects and turns them into JSON of the form key to
 * label to value, with JSON null for statistics an empty key cannot produce. toJson rebuilds the
 * shared json field on each call, and putStat and getStat read that field, so toJson must run
 * before them. isSimilar compares two such JSON objects statistic by statistic within EPSILON.
 */
package io.predict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsCollector {


    /**
     * Replaced on each toJson call and shared with putStat and getStat.
     */
    private JSONObject json;

    public static final double EPSILON = 0.0000001;
    private static StatisticType[] AGGREGATES = {StatisticType.MAX, StatisticType.MIN, StatisticType.MEAN,
            StatisticType.PERCENTILE_25, StatisticType.PERCENTILE_75, StatisticType.PERCENTILE_50,
            StatisticType.MEDIAN, StatisticType.SAMPLE_COUNT};
    HashMap<String, Statistics> statsByKey;

    public StatsCollector() {
        statsByKey = new HashMap<String, Statistics>();

    }

    /**
     * The keys only size the map; no entries are created for them.
     */
    StatsCollector(ArrayList<String> keys) {
        statsByKey = new HashMap<String, Statistics>(keys.size());
    }

    /**
     * The key is registered even for a null value, so it still shows up in the JSON, with a sample
     * count of 0 and null statistics.
     */
    public void addValue(String key, Double value) {

        if (!statsByKey.containsKey(key)) {
            statsByKey.put(key, new Statistics());
        }

        if (value != null) {
            statsByKey.get(key).add(value);
        }
    }


    public synchronized JSONObject toJson() {
        json = new JSONObject();


        for (Map.Entry<String, Statistics> entry : statsByKey.entrySet()) {

            Statistics stat = entry.getValue();
            // Sorting first lets percentile, median, min and max read ordered values.
            stat.sort();
            for (StatisticType aggregate : AGGREGATES) {
                putStat(entry.getKey(), aggregate, stat.compute(aggregate));
            }
        }
        return json;
    }


    private synchronized void putStat(String sensor, StatisticType statsType, Double value) {


        // A missing key gives null, so a new object is made and then stored under the key.
        JSONObject sensorStatJson = json.optJSONObject(sensor);

        if (sensorStatJson == null) {
            sensorStatJson = new JSONObject();
        }

        try {
            // JSONObject.NULL keeps the label present when a statistic has no value.
            Object valToPut = value != null ? value : JSONObject.NULL;

            sensorStatJson.put(statsType.getLabel(), valToPut);
            json.put(sensor, sensorStatJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns NaN when the key or label is missing.
     */
    private synchronized double getStat(String sensor, StatisticType statisticType) {

        JSONObject sensorStatJson = json.optJSONObject(sensor);

        double NaN = Double.NaN;
        if (sensorStatJson == null) {
            return NaN;
        }
        return sensorStatJson.optDouble(statisticType.getLabel(), NaN);
    }


    /**
     * Only keys in argNames count; "time" and keys missing from either object are skipped, so an
     * empty argNames gives true. For each statistic a NaN in json1 is skipped, and otherwise json2
     * must lie strictly inside json1 ± EPSILON: with 2.0 in json1, 2.00000005 passes and 2.0000002
     * returns false. A NaN in json2 fails both comparisons and returns false.
     */
    public static boolean isSimilar(JSONObject json1, JSONObject json2, ArrayList<String> argNames) {

        for (String sensor : argNames) {

            if (sensor.equals("time")) {
                continue;
            }
            JSONObject sensorStatJson2 = json2.optJSONObject(sensor);
            JSONObject sensorStatJson1 = json1.optJSONObject(sensor);

            if (sensorStatJson2 == null || sensorStatJson1 == null) {
                continue;
            }

            for (StatisticType aggregate : AGGREGATES) {
                Double val2 = sensorStatJson2.optDouble(aggregate.getLabel());
                Double val1 = sensorStatJson1.optDouble(aggregate.getLabel());

                if (val1.equals(Double.NaN)) {
                    continue;
                }

                Double minVal1 = val1 - EPSILON;
                Double maxVal1 = sensorStatJson1.optDouble(aggregate.getLabel()) + EPSILON;


                boolean within = val2 > minVal1 && val2 < maxVal1;
                if (!within) {
                    return false;
                }
            }
        }
        return true;
    }

}
