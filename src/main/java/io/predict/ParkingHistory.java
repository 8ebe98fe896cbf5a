/*
 * Process-wide singleton that keeps up to 100 parking points in a first-in, first-out queue and
 * persists them as JSON through SettingsStore. The queue is loaded once, on the first getInstance
 * call, and each add rewrites the whole JSON. getNearestParkingLocation compares the three newest
 * points with TripTracker's start location.
 */
package io.predict;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class ParkingHistory {

    private static final int MAX_SIZE = 100;
    private static final String KEY_SEPARATOR = ":";
    private static final String ITEM_SEPARATOR = ",";

    private static ParkingHistory instance = null;
    private Queue<GeoPoint> queue;
    private SettingsStore storage;

    private ParkingHistory() {
    }

    /**
     * Only the first caller's context is used to load state; later contexts are ignored.
     */
    public synchronized static ParkingHistory getInstance(Context context) {
        if (instance == null) {
            instance = new ParkingHistory();
            instance.init(context);
        }
        return instance;
    }

    private void init(Context context) {
        this.storage = SettingsStore.getInstance(context);
        queue = deserialize(storage.getParking());
        // Gson returns null for a null string and deserialize returns null on parse errors, so
        // missing or malformed stored data both start an empty queue.
        if (queue == null) {
            queue = new LinkedList<>();
        }
    }

    public void add(GeoPoint point) {
        // Evicts from the head, the oldest point, until there is room, so the size is at most 100
        // after the add.
        while (queue.size() >= MAX_SIZE) {
            queue.remove();
        }

        queue.add(point);
        String json = serialize(queue);
        DataLogger.logDebug("Parking " + queue.size() + " added: " + point.getLatitude() + " , " + point.getLongitude());
        storage.setParking(json);
    }

    public Queue<GeoPoint> getQueue() {
        return queue;
    }

    public LinkedList<GeoPoint> getLinkedQueue() {
        return (LinkedList<GeoPoint>) queue;
    }

    private String serialize(Queue<GeoPoint> queue) {
        Gson gson = new Gson();
        return gson.toJson(queue);
    }

    private Queue<GeoPoint> deserialize(String json) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, new TypeToken<Queue<GeoPoint>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * add appends at the tail, so the last element is the newest parking.
     */
    public GeoPoint last() {
        LinkedList<GeoPoint> queue = getLinkedQueue();
        if (queue.size() <= 0) {
            return null;
        }

        return queue.get(queue.size() - 1);
    }

    /**
     * Returns up to size points, newest first, read from a copy of the queue. Example: queue [A,
     * B, C, D] and size 3 give [D, C, B]; a size above the count returns all of them.
     */
    public ArrayList<GeoPoint> recent(int size) {
        LinkedList<GeoPoint> queue = new LinkedList<>(this.queue);
        ArrayList<GeoPoint> recent = new ArrayList<>(size);
        if (size > queue.size()) {
            size = queue.size();
        }

        for (int i = 1; i <= size; i++) {
            GeoPoint point = queue.get(queue.size() - i);
            recent.add(point);
        }

        return recent;
    }

    public static Location getNearestParkingLocation(Context context) {
        ArrayList<GeoPoint> recent = getInstance(context).recent(3);
        TripTracker tripTracker = TripTracker.getInstance();
        if(recent == null) return tripTracker.getStartLocation();
        Location startLocation = tripTracker.getStartLocation();
        GeoPoint nearest = null;
        // With no recent points the loop never runs and minDistance stays at Float.MAX_VALUE, so
        // the start location is returned.
        float minDistance = Float.MAX_VALUE;
        for (GeoPoint point : recent) {
            Location location = point.toLocation();
            float distance = location.distanceTo(startLocation);
            if (distance < minDistance) {
                nearest = point;
                minDistance = distance;
            }
        }
        // A recent parking closer than 1500 m replaces the trip's start location
        if (minDistance < 1500) {
            return nearest.toLocation();
        } else return tripTracker.getStartLocation();
    }
}
