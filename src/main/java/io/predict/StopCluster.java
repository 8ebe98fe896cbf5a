/*
 * One familiar place learned from trip stops: a representative stop, a visit count, an average
 * stay in seconds, and whether it counts as home or work. ZoneManager builds, ranks and persists
 * these.
 */
package io.predict;

import com.google.android.gms.maps.model.LatLng;

public class StopCluster {
    private TripStop location;
    private long visits;
    private long averageDuration;
    private boolean isHome;

    public StopCluster(TripStop location, long visits, long averageDuration, boolean isHome)
    {
        this.location = location;
        this.visits = visits;
        this.averageDuration = averageDuration;
        this.isHome = isHome;
    }

    public TripStop getLocation() {
        return location;
    }

    public void setLocation(TripStop location) {
        this.location = location;
    }

    public long getVisits() {
        return visits;
    }

    public void setVisits(long visits) {
        this.visits = visits;
    }

    public long getAverageDuration() {
        return averageDuration;
    }

    public void setAverageDuration(long averageDuration) {
        this.averageDuration = averageDuration;
    }

    public boolean isHome() {
        return isHome;
    }

    public void setHome(boolean home) {
        isHome = home;
    }

    /**
     * Turns the cluster into a zone: HOME when isHome, otherwise WORK, centred on the stop's
     * coordinates with the fixed 150 m zone radius.
     */
    public PIOZone toZone()
    {
        return new PIOZone(isHome ? PIOZone.PIOZoneType.HOME : PIOZone.PIOZoneType.WORK, new LatLng(location.getLocation().getLatitude(), location.getLocation().getLongitude()), ZoneManager.ZONE_RADIUS_METERS);
    }
}
