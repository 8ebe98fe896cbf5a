/*
 * Immutable zone value made of a type, a center coordinate and a radius, which can be passed
 * through a Parcel. writeToParcel and the Parcel constructor must keep the same field order: type
 * ordinal, center, then radius.
 */
package io.predict;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Zone of a given type
 */
@SuppressWarnings("unused")
public class PIOZone implements Parcelable {

  @SuppressWarnings("unused") public enum PIOZoneType {HOME, WORK, OTHER}

  /** Zone type */
  public final PIOZoneType zoneType;
  /** Center of the zone */
  public final LatLng center;
  /** Radius of the zone */
  public final long radius;

  /** @hide */
  public PIOZone(PIOZoneType type, LatLng center, long radius) {
    this.zoneType = type;
    this.center = center;
    this.radius = radius;
  }

  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("PIOZone{");
    sb.append("zoneType=").append(zoneType == null ? null : zoneType.name());
    // The center prints as {latitude;longitude}, or null when absent.
    sb.append(", center=")
        .append(center == null ? null : "{" + center.latitude + ";" + center.longitude + "}");
    sb.append(", radius=").append(radius);
    sb.append('}');
    return sb.toString();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // -1 stands for a null type. The reader maps the number back with values()[ordinal], so the
    // writer and the reader need the same enum constant order.
    dest.writeInt(this.zoneType == null ? -1 : this.zoneType.ordinal());
    dest.writeParcelable(this.center, flags);
    dest.writeLong(this.radius);
  }

  protected PIOZone(Parcel in) {
    int tmpZoneType = in.readInt();
    this.zoneType = tmpZoneType == -1 ? null : PIOZoneType.values()[tmpZoneType];
    this.center = in.readParcelable(LatLng.class.getClassLoader());
    this.radius = in.readLong();
  }

  public static final Parcelable.Creator<PIOZone> CREATOR = new Parcelable.Creator<PIOZone>() {
    @Override public PIOZone createFromParcel(Parcel source) {
      return new PIOZone(source);
    }

    @Override public PIOZone[] newArray(int size) {
      return new PIOZone[size];
    }
  };
}
