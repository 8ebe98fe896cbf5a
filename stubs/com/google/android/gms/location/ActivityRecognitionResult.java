// Stand-in for the Google Play services class ActivityRecognitionResult, used because Robolectric
// has no Play services app. The result travels in the intent sent to the PendingIntent registered
// with ActivityRecognitionApi, as a Parcelable extra under the key
// "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT":
//     intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityRecognitionResult implements Parcelable {

    private static final String EXTRA_ACTIVITY_RESULT =
            "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    /**
     * Time and elapsed realtime are only parceled. Unlike Play services, this stub has no
     * getTime() or getElapsedRealtimeMillis() to read them back.
     */
    private final long time;
    private final long elapsedRealtimeMillis;

    /**
     * The activities are kept most probable first (highest confidence; equal confidences keep the
     * given order). The list must not be empty.
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
            long elapsedRealtimeMillis) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("probableActivities must not be empty");
        }
        List<DetectedActivity> sorted = new ArrayList<>(probableActivities);
        Collections.sort(sorted, new Comparator<DetectedActivity>() {
            @Override
            public int compare(DetectedActivity a, DetectedActivity b) {
                return Integer.compare(b.getConfidence(), a.getConfidence());
            }
        });
        this.probableActivities = Collections.unmodifiableList(sorted);
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_RESULT);
    }

    /** The result carried by the intent, or null if it carries none. */
    @SuppressWarnings("deprecation")
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return intent.getParcelableExtra(EXTRA_ACTIVITY_RESULT);
    }

    /** Most probable first. */
    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    public DetectedActivity getMostProbableActivity() {
        return probableActivities.get(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(probableActivities);
        dest.writeLong(time);
        dest.writeLong(elapsedRealtimeMillis);
    }

    public static final Parcelable.Creator<ActivityRecognitionResult> CREATOR =
            new Parcelable.Creator<ActivityRecognitionResult>() {
                @Override
                public ActivityRecognitionResult createFromParcel(Parcel source) {
                    List<DetectedActivity> activities =
                            source.createTypedArrayList(DetectedActivity.CREATOR);
                    long time = source.readLong();
                    long elapsedRealtimeMillis = source.readLong();
                    return new ActivityRecognitionResult(activities, time, elapsedRealtimeMillis);
                }

                @Override
                public ActivityRecognitionResult[] newArray(int size) {
                    return new ActivityRecognitionResult[size];
                }
            };
}
