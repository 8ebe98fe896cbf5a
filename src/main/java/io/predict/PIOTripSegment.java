package io.predict;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Trip segment delivered via {@link PredictIOListener}
 */
@SuppressWarnings({"unused","WeakerAccess"})
public class PIOTripSegment implements Parcelable {
  /** Trip segment id */
  public final String UUID;
  /** The timestamp when user has departed */
  public final Date departureTime;
  /** The location where user has departed */
  public final Location departureLocation;
  /** The timestamp when user has arrived */
  public final Date arrivalTime;
  /** The location where user has arrived */
  public final Location arrivalLocation;
  /** Detected transportation mode */
  public final TransportationMode transportationMode;
  /** Departure zone */
  public final PIOZone departureZone;
  /** Arrival zone */
  public final PIOZone arrivalZone;
  /** Was user stationary after arrival? */
  public final Boolean stationaryAfterArrival;

  /**
   * Constructor
   *
   * @param UUID Trip segment id
   * @param departureTime The timestamp when user has departed
   * @param departureLocation The location where user has departed
   * @param arrivalTime The timestamp when user has arrived
   * @param arrivalLocation The location where user has arrived
   * @param transportationMode Detected transportation mode
   * @param departureZone Departure zone
   * @param arrivalZone Arrival zone
   * @param stationaryAfterArrival Was user stationary after arrival
   */
  public PIOTripSegment(String UUID,
      Date departureTime,
      Location departureLocation,
      Date arrivalTime,
      Location arrivalLocation,
      TransportationMode transportationMode,
      PIOZone departureZone,
      PIOZone arrivalZone,
      Boolean stationaryAfterArrival) {
    // The constructor stores every argument as given, with no null checks and no defensive copies,
    // so a Date passed in here stays shared with the caller.
    this.UUID = UUID;
    this.departureTime = departureTime;
    this.departureLocation = departureLocation;
    this.arrivalTime = arrivalTime;
    this.arrivalLocation = arrivalLocation;
    this.transportationMode = transportationMode;
    this.departureZone = departureZone;
    this.arrivalZone = arrivalZone;
    this.stationaryAfterArrival = stationaryAfterArrival;
  }

  /**
   * Constructor
   *
   * @param trip Trip segment to clone
   * @param stationaryAfterArrival Override the source trip {@link #stationaryAfterArrival}
   * property
   */
  public PIOTripSegment(PIOTripSegment trip, Boolean stationaryAfterArrival) {
    // This copies every field of the source segment except stationaryAfterArrival. The references
    // are shared, so the Date, Location and zone objects are the same instances as in the source.
    this(trip.UUID,
        trip.departureTime,
        trip.departureLocation,
        trip.arrivalTime,
        trip.arrivalLocation,
        trip.transportationMode,
        trip.departureZone,
        trip.arrivalZone,
        stationaryAfterArrival);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("PIOTripSegment{");
    sb.append("UUID='").append(UUID).append('\'');
    // Each nullable field is printed as "null" instead of being dereferenced, so toString never
    // throws on a partly filled segment.
    sb.append(", departureTime=").append(departureTime == null ? null : departureTime.toString());
    sb.append(", departureLocation=")
        .append(departureLocation == null ? null : departureLocation.toString());
    sb.append(", arrivalTime=").append(arrivalTime == null ? null : arrivalTime.toString());
    sb.append(", arrivalLocation=")
        .append(arrivalLocation == null ? null : arrivalLocation.toString());
    sb.append(", transportationMode=")
        .append(transportationMode == null ? null : transportationMode.name());
    sb.append(", departureZone=").append(departureZone == null ? null : departureZone.toString());
    sb.append(", arrivalZone=").append(arrivalZone == null ? null : arrivalZone.toString());
    sb.append(", stationaryAfterArrival=").append(stationaryAfterArrival);
    sb.append('}');
    return sb.toString();
  }

  @Override public int describeContents() {
    return 0;
  }

  // The fields are written in a fixed order, and the Parcel constructor must read them back in
  // exactly this order. Adding a field means changing both places at the same position.
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.UUID);
    // -1 marks a missing Date. As a result, a real timestamp of -1 ms comes back as null after
    // unparceling.
    dest.writeLong(this.departureTime != null ? this.departureTime.getTime() : -1);
    dest.writeParcelable(this.departureLocation, flags);
    dest.writeLong(this.arrivalTime != null ? this.arrivalTime.getTime() : -1);
    dest.writeParcelable(this.arrivalLocation, flags);
    // The enum is stored by its ordinal, so reordering or inserting TransportationMode constants
    // changes what an already written parcel decodes to. -1 stands for null.
    dest.writeInt(this.transportationMode == null ? -1 : this.transportationMode.ordinal());
    dest.writeParcelable(this.departureZone, flags);
    dest.writeParcelable(this.arrivalZone, flags);
    // writeValue is used so that a null Boolean survives the round trip, which a primitive write
    // could not represent.
    dest.writeValue(this.stationaryAfterArrival);
  }

  protected PIOTripSegment(Parcel in) {
    this.UUID = in.readString();
    long tmpDepartureTime = in.readLong();
    this.departureTime = tmpDepartureTime == -1 ? null : new Date(tmpDepartureTime);
    this.departureLocation = in.readParcelable(Location.class.getClassLoader());
    long tmpArrivalTime = in.readLong();
    this.arrivalTime = tmpArrivalTime == -1 ? null : new Date(tmpArrivalTime);
    this.arrivalLocation = in.readParcelable(Location.class.getClassLoader());
    int tmpTransportationMode = in.readInt();
    // The ordinal indexes straight into values(), so an ordinal that is out of range throws
    // ArrayIndexOutOfBoundsException.
    this.transportationMode =
        tmpTransportationMode == -1 ? null : TransportationMode.values()[tmpTransportationMode];
    this.departureZone = in.readParcelable(PIOZone.class.getClassLoader());
    this.arrivalZone = in.readParcelable(PIOZone.class.getClassLoader());
    // This reads back the Boolean written by writeValue, and null stays null.
    this.stationaryAfterArrival = (Boolean) in.readValue(Boolean.class.getClassLoader());
  }

  public static final Parcelable.Creator<PIOTripSegment> CREATOR =
      new Parcelable.Creator<PIOTripSegment>() {
        @Override public PIOTripSegment createFromParcel(Parcel source) {
          return new PIOTripSegment(source);
        }

        @Override public PIOTripSegment[] newArray(int size) {
          return new PIOTripSegment[size];
        }
      };
}
