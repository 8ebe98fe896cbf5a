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
   * @param segment Trip segment with information where and when cancelled departure has
   * happened
   */
  void canceledDeparture(PIOTripSegment segment);

  /**
   * Called if user has probably arrived
   *
   * @param segment Trip segment with information where and when suspected arrival has
   * happened
   */
  void suspectedArrival(PIOTripSegment segment);

  /**
   * Called if user has arrived
   *
   * @param segment Trip segment with information where and when arrival has happened
   */
  void arrived(PIOTripSegment segment);

  /**
   * Called when user is stationary after arrival
   *
   * @param segment Trip segment with information where and when arrival has happened
   */
  void beingStationaryAfterArrival(PIOTripSegment segment);

  /**
   * Called when transportation mode was detected
   *
   * @param segment Trip segment that has information about detected transportation mode
   */
  void detectedTransportationMode(PIOTripSegment segment);

  /**
   * Called when user has departed
   *
   * @param segment Trip segment with information where and when departure has happened
   */
  void departed(PIOTripSegment segment);

  /**
   * Called when travel by airplane was discovered
   *
   * @param segment Trip segment that has information about detected airplane travel
   */
  void traveledByAirplane(PIOTripSegment segment);

  /**
   * Called when location was updated
   *
   * @param location Current location
   */
  void didUpdateLocation(Location location);
}
