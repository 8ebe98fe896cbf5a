/*
 * Groups GeoPoints that lie within LocationClusterer.MAX_DISTANCE_METERS (300 m) of a moving
 * center and labels the group by the times of day its weekday visits fall in. PARKING and MAP
 * clusters are built from one point: they keep no location list and their centroid is fixed to
 * that point. Other kinds keep the list, and each successful tryAdd appends the point, moves the
 * center to the middle of the bounding box, counts the visit's hour and relabels the cluster as
 * HOME, WORK or OTHER. The centroid, a plain mean of the members, is computed on first request and
 * then cached.
 */
package io.predict;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;

public class LocationCluster {


    /**
     * PARKING reads this value when ClusterKind is first initialized; a later change to the field
     * does not reach PARKING.getRadius().
     */
    public static float PARKING_RADIUS = 0.05F;
    public static float MAP_RADIUS = 0.05F;
    /**
     * In list-based clusters updateType rewrites this on every add, so the kind passed to the
     * constructor survives only for PARKING and MAP.
     */
    private ClusterKind type;
    private ArrayList<GeoPoint> locations;

    /**
     * The center is the bounding-box midpoint used for distance checks; the centroid is the
     * arithmetic mean of the members and is cached once computed.
     */
    private GeoPoint centerPoint;
    private GeoPoint centroid;

    /**
     * Only weekday visits are counted; weekend timestamps leave all three counters unchanged.
     */
    private int morningCount;
    private int eveningCount;
    private int otherCount;

    public enum ClusterKind {
        OTHER(0.01F),
        HOME(0.01F),
        WORK(0.01F),
        PARKING(PARKING_RADIUS),
        MAP(MAP_RADIUS);

        private final float RADIUS;

        ClusterKind(float RADIUS) {
            this.RADIUS = RADIUS;
        }

        public float getRadius() {
            return RADIUS;
        }
    }


    public LocationCluster(ClusterKind type, GeoPoint position) {
        this.type = type;
        this.centerPoint = position;
        this.locations = null;
        if (this.type == ClusterKind.PARKING || type == ClusterKind.MAP) {
            this.centroid = this.centerPoint;
        } else {
            this.locations = new ArrayList<GeoPoint>();
            this.locations.add(position);
            // The first point is counted by its own time, while tryAdd counts the timestamp passed
            // in.
            countTimeOfDay(position.getTime());
            updateType();
        }

    }


    /**
     * Distance is measured from the current center, not from each member, so the cluster can drift
     * as the center moves. A point 250 m from the center is added and returns true; one 350 m away
     * returns false and leaves the cluster as it was.
     */
    public boolean tryAdd(GeoPoint pos, long timestamp) {

        double distance = centerPoint.distanceToPoint(pos);
        if (distance > LocationClusterer.MAX_DISTANCE_METERS) {
            return false;
        }

        locations.add(pos);
        recomputeCenter();
        countTimeOfDay(timestamp);
        updateType();
        return true;
    }

    // Moves the center to the middle of the bounding box of all locations.
    private void recomputeCenter() {
        final GeoPoint first = locations.get(0);
        LatLng min = new LatLng(first.getLatitude(), first.getLongitude());
        LatLng max = new LatLng(first.getLatitude(), first.getLongitude());
        for (GeoPoint location : locations) {
            double minLat = Math.min(min.latitude, location.getLatitude());
            double minLon = Math.min(min.longitude, location.getLongitude());
            double maxLat = Math.max(max.latitude, location.getLatitude());
            double maxLon = Math.max(max.longitude, location.getLongitude());

            min = new LatLng(minLat, minLon);
            max = new LatLng(maxLat, maxLon);
        }

        // Example: latitudes 10.0 and 10.4 give 10.0 + 0.4 / 2 = 10.2; longitude works the same
        // way.
        final double centerLat = min.latitude + (max.latitude - min.latitude) / 2;
        final double centerLon = min.longitude + (max.longitude - min.longitude) / 2;

        // A new point: the one passed to the constructor is also the first of the locations.
        centerPoint = new GeoPoint(centerLat, centerLon, centerPoint.getTime(), 0F);
    }

    /**
     * Sums latitudes and longitudes separately and divides each sum by the member count; the
     * result is stamped with the current time and stored, so later calls return the same point.
     */
    public GeoPoint getCentroid() {

        if (centroid != null) {
            return centroid;
        }
        double x = 0.0;
        double y = 0.0;

        for (GeoPoint location : locations) {
            x += location.getLatitude();
            y += location.getLongitude();
        }
        centroid = new GeoPoint(x / locations.size(), y / locations.size(), System.currentTimeMillis(), 0F);

        return centroid;
    }


    /**
     * Uses the device's default time zone. Hours 8 to 11 count as morning (08:00 to 11:59), 18 to
     * 21 as evening (18:00 to 21:59), and every other weekday hour as other; for example, Tuesday
     * 09:30 adds one to the morning count.
     */
    private void countTimeOfDay(long timeStamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY) {
            return;
        }
        int time = cal.get(Calendar.HOUR_OF_DAY);
        if (time >= 8 && time <= 11) {
            morningCount++;
        } else if (time >= 18 && time <= 21) {
            eveningCount++;
        } else {
            otherCount++;
        }
    }

    public LatLng getCentroidLatLng() {

        if (centroid != null) {
            return new LatLng(centroid.getLatitude(), centroid.getLongitude());
        } else {
            GeoPoint temp = getCentroid();
            return new LatLng(temp.getLatitude(), temp.getLongitude());
        }
    }

    public int getCount() {
        return locations.size();
    }

    public LatLng getCenterLatLng() {
        return new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
    }

    public ArrayList<GeoPoint> getLocations() {
        return locations;
    }

    /**
     * A label needs a strict lead over both other counters; for example, morning 2, evening 2,
     * other 0 gives OTHER, and morning 3, evening 1, other 2 gives HOME.
     */
    public void updateType() {
        if (morningCount > eveningCount && morningCount > otherCount) {
            type = ClusterKind.HOME;
        } else if (eveningCount > morningCount && eveningCount > otherCount) {
            type = ClusterKind.WORK;
        } else {
            type = ClusterKind.OTHER;
        }
    }

    /**
     * HOME, WORK and OTHER all use 0.01; only PARKING and MAP take their radius from the static
     * fields.
     */
    public float getRadius() {
        return type.getRadius();
    }

    @Override
    public String toString() {
        return "ClusterItem [mLocations=" + (locations != null ? locations.toString() : "null") + ", mCenterPoint="
                + centerPoint + "]";
    }

}
