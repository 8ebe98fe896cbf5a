/*
 * Learns familiar places from trip stops and matches locations against them. processLocation loads
 * the cluster list stored as JSON into a field, merges the stop into the first cluster within 100
 * m or adds a new one, saves the list, then clears the fields. Clusters are marked home or work
 * from arrival hour and visit counting. A home or work zone is the top-ranked cluster of that kind
 * with at least 5 visits.
 */
package io.predict;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public class ZoneManager
{

    private static ZoneManager instance = null;

    /**
     * The fewest visits the top cluster needs before it is reported as a home or work zone.
     */
    private static final int MIN_VISITS = 5;

    /**
     * Used both as the radius given to zones and as the match distance in getZoneFor; merging
     * stops uses a separate 100 m limit.
     */
    public static final int ZONE_RADIUS_METERS = 150;

    private SettingsStore storage = null;

    /**
     * Non-null only inside processLocation; findCluster, addOrMergeCluster and saveClusters need
     * it loaded first.
     */
    private ClusterList clusters = null;


    private ZoneManager() {}

    public static synchronized ZoneManager getInstance() {
        if (instance == null) {
            instance = new ZoneManager();

        }
        return instance;
    }

    /**
     * Reads the stored list fresh, keeps the home clusters and ranks them by ClusterComparator. It
     * returns the first one only if it has 5 or more visits: home clusters with 7 and 3 visits
     * give the 7-visit one, while a top of 4 gives null. Any exception also gives null.
     */
    public PIOZone getHomeZone(Context context)
    {
        try
        {
            if (!SettingsStore.getInstance(context).isUserVisitingZonesDetectionEnabled())
                return null;

            ClusterList clusters = ZoneManager.deserializeClusters(SettingsStore.getInstance(context).getFamiliarVisit());

            ClusterList homeClusters = new ClusterList();

            for (StopCluster cluster : clusters)
            {
                if (cluster.isHome())
                {
                    homeClusters.add(cluster);
                }
            }
            if (homeClusters == null || homeClusters.size() < 1)
            {
                return null;
            }

            Collections.sort(homeClusters, new ClusterList.ClusterComparator());
            StopCluster ret = homeClusters.get(0);

            if (ret.getVisits() < MIN_VISITS)
            {
                return null;
            }

            return ret.toZone();

        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Same as getHomeZone but over every cluster not marked home, so any non-home cluster is a
     * work candidate.
     */
    public PIOZone getWorkZone(Context context)
    {
        try
        {
            if (!SettingsStore.getInstance(context).isUserVisitingZonesDetectionEnabled())
                return null;

            ClusterList clusters = ZoneManager.deserializeClusters(SettingsStore.getInstance(context).getFamiliarVisit());

            ClusterList workClusters = new ClusterList();

            for (StopCluster cluster : clusters)
            {
                if (!cluster.isHome())
                {
                    workClusters.add(cluster);
                }
            }
            if (workClusters == null || workClusters.size() < 1)
            {
                return null;
            }

            Collections.sort(workClusters, new ClusterList.ClusterComparator());
            StopCluster ret = workClusters.get(0);
            if (ret.getVisits() < MIN_VISITS)
            {
                return null;
            }

            return ret.toZone();

        } catch (Exception e)
        {
            return null;
        }

    }

    public PIOZone getZoneFor(Context context, Location location)
    {
        // With detection off the answer is null, not an OTHER zone.
        if (!SettingsStore.getInstance(context).isUserVisitingZonesDetectionEnabled())
            return null;

        // A missing location, or one at exactly 0,0, gives OTHER with no center.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0))
        {
            return new PIOZone(PIOZone.PIOZoneType.OTHER, null, 0);
        }

        try
        {
            // Home is tried before work, so a point inside both zones gets home; a match needs
            // strictly under 150 m.
            PIOZone zone = getHomeZone(context);
            if (zone != null && distanceMeters(location, zone.center) < ZONE_RADIUS_METERS)
            {
                return zone;
            }
            zone = getWorkZone(context);
            if (zone != null && distanceMeters(location, zone.center) < ZONE_RADIUS_METERS)
            {
                return zone;
            }
        }
        catch (Exception e)
        {
            return new PIOZone(PIOZone.PIOZoneType.OTHER, null, 0);
        }

        return new PIOZone(PIOZone.PIOZoneType.OTHER, null, 0);
    }

    public void processLocation(Context context, TripStop stopLocation) throws IOException
    {
        notifyLocation(context, stopLocation);

        GeoPoint location = stopLocation.getLocation();
        if ( location == null )
            return;

        if ( location.getLatitude() == 0 && location.getLongitude() == 0 )
            return;

        storage = SettingsStore.getInstance(context);
        clusters = ZoneManager.deserializeClusters(storage.getFamiliarVisit());

        addOrMergeCluster(context, stopLocation);

        saveClusters();

        // Cleared after saving, so the next call reloads from storage.
        this.storage = null;
        this.clusters = null;
        System.gc();
    }


    private void notifyLocation(Context context, TripStop zone)
    {
    }


    /**
     * A new place starts at 1 visit, with this stop's duration and home set by night-time arrival.
     * A matched cluster is removed and a rebuilt one appended, which changes the list order.
     * Visits are computed first because isHome and the average both depend on the new count.
     */
    public void addOrMergeCluster(Context context, TripStop stopLocation) throws IOException{
        StopCluster clusterToReplace = findCluster(stopLocation);

        if (clusterToReplace == null)
        {
            long visits = 1;
            long averageDurations = getDurationSeconds(stopLocation);
            boolean isHome = isNightTime(stopLocation);
            StopCluster newCluster = new StopCluster(stopLocation, visits, averageDurations, isHome);

            clusters.add(newCluster);
        }
        else
        {
            clusters.remove(clusterToReplace);

            long visits = updateVisitCount(clusterToReplace, stopLocation);
            boolean isHome = isHomeVisit(clusterToReplace, stopLocation, visits);
            long averageDurations = updateAverageDuration(clusterToReplace, stopLocation, visits);

            TripStop location = pickPreferredLocation(clusterToReplace, stopLocation);
            StopCluster newCluster = new StopCluster(location,visits,averageDurations, isHome);
            clusters.add(newCluster);
        }
    }

    /**
     * Returns the first cluster in list order that lies strictly within 100 m, not the nearest
     * one; null if none does.
     */
    public StopCluster findCluster(TripStop stopLocation)
    {
        StopCluster clusterToReplace = null;

        for ( StopCluster cluster : clusters )
        {
            // first cluster close enough to the location
            float distance = stopLocation.getLocation().distanceToPoint(cluster.getLocation().getLocation());
            if (distance < 100) //<100m
            {
                clusterToReplace = cluster;
                break;
            }

        }
        return clusterToReplace;
    }

    public void saveClusters() throws IOException
    {
        String serialized = ZoneManager.serializeClusters(clusters);

        storage.setFamiliarVisit(serialized);
    }

    /**
     * Arrival hours 6 through 15, in the device's default time zone, count as day and any other
     * hour as night; for example, 09:30 is day, while 17:00 and 02:00 are night.
     */
    public boolean isNightTime(TripStop location)
    {
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(location.getArrivalTime());
        long hour  = c.get(Calendar.HOUR_OF_DAY);
        if (hour >= 6 && hour < 16)
            return false;
        else
            return true;
    }

    /**
     * Night-time decides only when visits is 1; a cluster with more visits keeps its old flag. For
     * example, a 1-visit home cluster hit by a daytime stop drops to 0 visits, is clamped to 1,
     * and becomes work.
     */
    public boolean isHomeVisit(StopCluster old, TripStop location, long visits)
    {
        boolean nightTime = isNightTime(location);
        boolean isHome = nightTime;
        if (visits > 1)
            isHome = old.isHome(); // update isHome only if cluster exists (more than 1 visit)

        return isHome;
    }

    public long getDurationSeconds(TripStop location)
    {
        // Arrival minus departure in milliseconds, then whole seconds by integer division: a 90500
        // ms difference gives 90.
        return (location.getArrivalTime() - location.getDepartureTime()) / 1000;
    }

    /**
     * A count of 1 takes this stop's duration. A rise folds the stop into the mean: a mean of 600
     * over 3 visits plus 1000 gives (1800 + 1000) / 4 = 700. A drop removes the stored stop's
     * duration, and an equal count keeps the mean.
     */
    public long updateAverageDuration(StopCluster old, TripStop location, long visits)
    {
        long currentDuration = getDurationSeconds(location);
        long averageDuration = 0;

        if (visits == 1) // new
        {
            averageDuration = currentDuration;
        }

        else if (old.getVisits() < visits) // new visit
        {
            averageDuration = (old.getAverageDuration() * old.getVisits() + currentDuration) / visits;
        }
        else if (old.getVisits() > visits) // visit count decreased
        {
            currentDuration = getDurationSeconds(old.getLocation());
            averageDuration = (old.getAverageDuration() * old.getVisits() - currentDuration) / visits;
        }
        else // update of current visit
        {
            averageDuration = old.getAverageDuration();
        }
        return averageDuration;
    }

    public long updateVisitCount(StopCluster old, TripStop location)
    {
        boolean isHomeVisit = isNightTime(location);

        // A stop whose day or night matches the cluster's flag adds a visit; a mismatch takes one
        // away, never going below 1.
        long visits = (old.isHome() == isHomeVisit) ? old.getVisits() + 1 : old.getVisits() - 1;
        if (visits < 1) visits = 1; //checking if visits not get below 1
        return visits;
    }

    public TripStop pickPreferredLocation(StopCluster old, TripStop location)
    {
        TripStop preferredLocation = null;
        // A smaller accuracy value is the tighter fix, so the old stop is kept only when it is
        // strictly more accurate; ties take the new one.
        if (old.getLocation().getLocation().getAccuracy() < location.getLocation().getAccuracy())
        {
            preferredLocation = old.getLocation();
        }
        else
        {
            // use new one
            preferredLocation = location;
        }
        return preferredLocation;
    }


    public static String serializeClusters(ClusterList list) throws IOException {
        // serialize the object
        Gson gson = new Gson();
        return gson.toJson(list);
    }

    /**
     * Null, empty or unparseable text all give an empty list, so a first run needs no separate
     * case.
     */
    public static ClusterList deserializeClusters(String serialized) {

        try
        {
            if (serialized == null || serialized.equals(""))
            {
                return new ClusterList();
            }
            // deserialize the object
            Gson gson = new Gson();
            return gson.fromJson(serialized, ClusterList.class);
        }
        catch (Exception e)
        {
            return new ClusterList();
        }

    }

    private static double distanceMeters(Location a, LatLng b) {
        // Wraps the zone center in a Location so that Location.distanceTo can measure it.
        Location loc = new Location("");
        loc.setLatitude(b.latitude);
        loc.setLongitude(b.longitude);
        return a.distanceTo(loc);
    }

    /**
     * Clears both the stored clusters and the in-memory field.
     */
    public void reset(Context context)
    {
        SettingsStore.getInstance(context).clearFamiliarVisit();
        this.clusters = null;
    }
}
