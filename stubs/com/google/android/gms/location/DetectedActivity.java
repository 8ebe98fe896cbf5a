// Stand-in for the Google Play services class DetectedActivity, used because Robolectric has no
// Play services app. Parcelable so that it travels inside an ActivityRecognitionResult extra.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds an activity type code and a confidence as two plain ints, written to and read back from a
 * Parcel in the same order, type then confidence.
 */
public class DetectedActivity implements Parcelable {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int type;
    private final int confidence;

    /** Confidence is a percentage, 0 to 100. */
    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "DetectedActivity{type=" + type + ", confidence=" + confidence + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(confidence);
    }

    public static final Parcelable.Creator<DetectedActivity> CREATOR =
            new Parcelable.Creator<DetectedActivity>() {
                @Override
                public DetectedActivity createFromParcel(Parcel source) {
                    return new DetectedActivity(source.readInt(), source.readInt());
                }

                @Override
                public DetectedActivity[] newArray(int size) {
                    return new DetectedActivity[size];
                }
            };
}
