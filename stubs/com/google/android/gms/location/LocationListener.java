// Stand-in for the Google Play services interface LocationListener, used because Robolectric has
// no Play services app.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
