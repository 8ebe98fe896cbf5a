// Stand-in for the Google Play services class Api, used because Robolectric has no Play services
// app. It only names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
