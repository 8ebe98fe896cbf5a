// Stand-in for the Google Play services class ActivityRecognition, used because Robolectric has no
// Play services app.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {

    public static final Api API = new Api("ActivityRecognition.API");

    public static final ActivityRecognitionApi ActivityRecognitionApi =
            new ActivityRecognitionApi();

    private ActivityRecognition() {
    }
}
