/*
 * Clusters points in one greedy pass in queue order: each point joins the first existing cluster
 * whose tryAdd accepts it, otherwise it starts a new OTHER cluster. Only clusters with at least
 * MIN_CLUSTER_SIZE points are returned.
 */
package io.predict;

import java.util.ArrayList;
import java.util.Queue;

public class LocationClusterer {

    public static final int MAX_DISTANCE_METERS = 300;
    public static final int MIN_CLUSTER_SIZE = 3;


    public static ArrayList<LocationCluster> cluster(Queue<GeoPoint> allPoints) {

        ArrayList<LocationCluster> clusters = new ArrayList<LocationCluster>();

        // A null or empty queue yields a fresh empty list.
        if (allPoints == null || allPoints.size() < 1) {
            return new ArrayList<LocationCluster>();
        }

        for (GeoPoint loc : allPoints) {

            boolean addedToCluster = false;

            // The first cluster that accepts the point wins, so the order of points in the queue
            // can change the resulting clusters.
            for (final LocationCluster cluster : clusters) {

                boolean added = cluster.tryAdd(loc, loc.getTime());
                if (added) {
                    addedToCluster = true;
                    break;
                }
            }
            if (!addedToCluster) {
                clusters.add(new LocationCluster(LocationCluster.ClusterKind.OTHER, loc));
            }
        }
        ArrayList<LocationCluster> larger = new ArrayList<LocationCluster>();
        for (final LocationCluster cluster : clusters) {
            // Example: clusters with 5, 2 and 3 points return only the 5 and 3 clusters.
            if (cluster.getCount() >= MIN_CLUSTER_SIZE) {
                larger.add(cluster);
            }
        }

        return larger;
    }


}
