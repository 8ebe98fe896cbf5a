// Stand-in for the Google Play services class GoogleApiAvailability, used because Robolectric has
// no Play services app. The stand-in phone has Play services, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog naming the error code. The request code is not used: there is no app to
     * resolve the error and report back.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Never null here, even for SUCCESS, unlike Google's class.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .create();
    }
}
