/*
 * Holds one stop of a trip: a location and arrival and departure times as millisecond longs. The
 * segment constructor copies a PIOTripSegment's arrival location and converts its Date fields with
 * getTime; the other constructor and the setters store values as given.
 */
package io.predict;

public class TripStop {
    private GeoPoint location;
    private long arrivalTime;
    private long departureTime;

    /**
     * The stop's location comes from the segment's arrival location.
     */
    public TripStop(PIOTripSegment segment) {
        location = new GeoPoint(segment.arrivalLocation);
        arrivalTime = segment.arrivalTime.getTime();
        departureTime = segment.departureTime.getTime();
    }

    public TripStop(GeoPoint location, long arrivalTime, long departureTime) {
        this.location = location;
        this.arrivalTime = arrivalTime;
        this.departureTime = departureTime;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
    }
}
