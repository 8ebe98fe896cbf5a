/*
 * Pairs a location fix with a turn value in degrees and reports the fix's speed in km/h (10 m/s
 * gives 36 km/h).
 */
package io.predict;

import android.location.Location;

public class LocationSample {
  private double turn;

  private Location location;

  public LocationSample(Location location, double turn ) {
    this.turn = turn;
    this.location = location;
  }

  public double getTurn() {
    return turn;
  }

  public Location getLocation() {
    return location;
  }

  public float getSpeedKmh() {
	  return location.getSpeed() * 3.6F;
  }
}
