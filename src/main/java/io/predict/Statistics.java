/*
 * Keeps a list of doubles and a running sum so the mean needs no pass over the list. Percentile,
 * median, min and max read values by position and only give order statistics after sort() has been
 * called. compute() chooses one statistic by StatisticType, returning null for an empty set, an
 * unmatched type or a failure.
 */
package io.predict;

import java.util.ArrayList;
import java.util.Collections;

public class Statistics {
    private ArrayList<Double> values = new ArrayList<Double>();
    /**
     * Changed in step with add and remove so that mean() is sum divided by size.
     */
    private Double sum = 0D;


    Statistics() {
    }


    public void add(Double value) {
        values.add(value);
        sum = sum + value;
    }


    /**
     * The list loses its first element equal to the value.
     */
    public void remove(Double value) {
        values.remove(value);
        sum = sum - value;
    }


    /**
     * An out-of-range index returns NaN instead of throwing.
     */
    public Double valueAt(int index) {
        if (index < 0 || index >= values.size()) {
            return Double.NaN;
        }

        return values.get(index);
    }


    public int size() {
        return values.size();
    }


    /**
     * Any exception from sorting is swallowed and the list stays in its earlier order.
     */
    public synchronized void sort() {
        try {
            Collections.sort(this.values);
        } catch (Exception e) {

        }
    }


    // Linear interpolation between the two closest ranks; expects sorted values.
    public Double percentile(int num) {

        Double toReturn = null;
        if (size() > 0) {
            // Example: five values and num 25 give 0.25 * 4 + 1 = 2.0, remainder 0, so values[1]
            // is returned. Four values and num 50 give 2.5, so the result is values[1] + 0.5 *
            // (values[2] - values[1]).
            double index = (double) (num / 100f) * (size() - 1) + 1;
            double remainder = index % 1;
            int indexFloor = (int) (Math.floor(index) - 1);
            double factorBase = values.get(indexFloor);
            // A whole rank (one sample, or num 100) is that value; there is no next one.
            toReturn = remainder == 0 ? factorBase : factorBase + remainder * (values.get(indexFloor + 1) - factorBase);
        }

        return toReturn;
    }


    /**
     * Empty gives null; an even count averages the two middle values, so sorted [1, 3, 5, 7] gives
     * (3 + 5) / 2 = 4; an odd count takes the middle one.
     */
    public Double median() {
        Double median = null;

        if (size() == 0) {
        } else if (size() % 2 == 0) {
            double lower = valueAt(size() / 2 - 1);
            double upper = valueAt(size() / 2);
            median = (lower + upper) / 2;
        } else {
            int medianIndex = size() / 2;
            median = values.get(medianIndex);
        }
        return median;
    }


    /**
     * min and max read the ends of the list, which are the smallest and largest only after sort().
     */
    public Double min() {
        Double min = null;
        if (size() > 0) {
            min = values.get(0);
        }
        return min;
    }


    public Double max() {
        Double max = null;
        if (size() > 0) {
            max = values.get(size() - 1);
        }
        return max;
    }


    public Double mean() {
        Double mean = null;

        if (size() > 0) {
            mean = (sum / size());
        }
        return mean;
    }


    /**
     * Any exception is printed and turned into a null result.
     */
    public Double compute(StatisticType statisticType) {

        try {
            switch (statisticType) {
                case PERCENTILE_75:
                    return percentile(75);
                case PERCENTILE_25:
                    return percentile(25);
                case PERCENTILE_50:
                    return percentile(50);
                case MAX:
                    return this.max();
                case MIN:
                    return this.min();
                case MEAN:
                    return mean();
                case MEDIAN:
                    return median();
                case SAMPLE_COUNT:
                    // An empty set reports a count of 0.0 here, while the other statistics report
                    // null.
                    return Double.valueOf(values.size());
                default:
                    return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
