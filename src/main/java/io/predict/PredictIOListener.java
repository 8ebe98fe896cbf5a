package io.predict;

import android.location.Location;

/**
 * These are callbacks for trip and location events. The PIOTripSegment passed to them carries the
 * data for each event.
 */
public interface PredictIOListener {

  /**
   * Called when user is searching in perimeter
   *
   * @param location Current location
   */
  void searchingInPerimeter(Location location);

  /**
   * Called when user has cancelled departure
   *
   * @param PIOTripSegment Trip segment with information where and when cancelled departure has
   * happened
   */
  void canceledDeparture(PIOTripSegment PIOTripSegment);

  /**
   * Called if user has probably arrived
   *
   * @param PIOTripSegment Trip segment with information where and when suspected arrival has
   * happened
   */
  void suspectedArrival(PIOTripSegment PIOTripSegment);

  /**
   * Called if user has arrived
   *
   * @param PIOTripSegment Trip segment with information where and when arrival has happened
   */
  void arrived(PIOTripSegment PIOTripSegment);

  /**
   * Called when user is stationary after arrival
   *
   * @param PIOTripSegment Trip segment with information where and when arrival has happened
   */
  void beingStationaryAfterArrival(PIOTripSegment PIOTripSegment);

  /**
   * Called when transportation mode was detected
   *
   * @param PIOTripSegment Trip segment that has information about detected transportation mode
   */
  void detectedTransportationMode(PIOTripSegment PIOTripSegment);

  /**
   * Called when user has departed
   *
   * @param PIOTripSegment Trip segment with information where and when departure has happened
   */
  void departed(PIOTripSegment PIOTripSegment);

  /**
   * Called when travel by airplane was discovered
   *
   * @param PIOTripSegment Trip segment that has information about detected airplane travel
   */
  void traveledByAirplane(PIOTripSegment PIOTripSegment);

  /**
   * Called when location was updated
   *
   * @param location Current location
   */
  void didUpdateLocation(Location location);
}
