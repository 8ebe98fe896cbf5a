package io.predict;

import java.util.ArrayList;
import java.util.Comparator;

public class ClusterList extends ArrayList<LocationCluster2> {


    /**
     * Sorts descending by visits, then descending by average duration, so index 0 is the best
     * cluster.
     */
    public static class ClusterComparator implements Comparator {

        public int compareClusters(LocationCluster2 a, LocationCluster2 b)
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
            return compareClusters((LocationCluster2) o1, (LocationCluster2) o2);
        }


    }
}
