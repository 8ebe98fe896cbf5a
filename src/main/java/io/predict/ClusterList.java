/*
 * An ArrayList of StopCluster entries, with a comparator that ranks clusters so the most visited
 * comes first.
 */
package io.predict;

import java.util.ArrayList;
import java.util.Comparator;

public class ClusterList extends ArrayList<StopCluster> {


    public static class ClusterComparator implements Comparator {

        /**
         * Orders by visits, highest first, and breaks ties by the longer average duration. For
         * example, 7 visits sorts before 5, and at 5 visits each, a 900 average sorts before a 300
         * one.
         */
        public int compareClusters(StopCluster a, StopCluster b)
        {
            if (a.getVisits() == b.getVisits())
                return compareLongs(a.getAverageDuration(),b.getAverageDuration());
            else
                return compareLongs(a.getVisits(),b.getVisits());

        }

        public int compareLongs(long a, long b)
        {
            if (a > b)
            {
                return -1;
            }
            if (a < b)
            {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareClusters((StopCluster) o1, (StopCluster) o2);
        }


    }
}
