/*
 * Mutable point of latitude, longitude, time and accuracy that converts to and from
 * android.location.Location. Its distance methods use Location.distanceBetween and return meters.
 */
package io.predict;

import android.location.Location;

public class GeoPoint {
    private double latitude, longitude;
    private long time;
    private float accuracy;

    public GeoPoint(double latitude, double longitude, long time, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.accuracy = accuracy;
    }

    public GeoPoint(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.time = location.getTime();
        this.accuracy = location.getAccuracy();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Location toLocation() {
        // The provider name is a fixed label, and only the four stored fields are set; speed,
        // bearing and altitude are not carried over.
        Location location = new Location("pl");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(accuracy);

        return location;
    }

    public float distanceToLocation(Location location) {
        // distanceBetween writes the distance in meters to slot 0; a one-element array requests
        // only that value and not the bearings.
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }

    public float distanceToPoint(GeoPoint point) {
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, point.getLatitude(), point.getLongitude(), results);
        return results[0];
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}
