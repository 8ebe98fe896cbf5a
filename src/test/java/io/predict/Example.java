package io.predict;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the phone's part and no more. A fresh install with the location permission,
 * GPS on and the SDK's settings pointing at the API stand-in (all done by Phone); the app sets a
 * listener and starts the SDK; each service the SDK starts is run until none is left.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        PredictIO predictIO = PredictIO.getInstance(phone.app);
        predictIO.setListener(new PredictIOListener() {
            public void searchingInPerimeter(Location location) { print("searchingInPerimeter " + location); }
            public void canceledDeparture(PIOTripSegment segment) { print("canceledDeparture " + segment); }
            public void suspectedArrival(PIOTripSegment segment) { print("suspectedArrival " + segment); }
            public void arrived(PIOTripSegment segment) { print("arrived " + segment); }
            public void beingStationaryAfterArrival(PIOTripSegment segment) { print("beingStationaryAfterArrival " + segment); }
            public void detectedTransportationMode(PIOTripSegment segment) { print("detectedTransportationMode " + segment); }
            public void departed(PIOTripSegment segment) { print("departed " + segment); }
            public void traveledByAirplane(PIOTripSegment segment) { print("traveledByAirplane " + segment); }
            public void didUpdateLocation(Location location) { print("didUpdateLocation " + location); }
        });
        // A one-element array, so the anonymous listener can write the result that the loop below
        // reads.
        String[] result = {null};
        predictIO.start(new PredictIO.PIOActivationListener() {
            public void onActivated() { result[0] = "onActivated()"; print(result[0]); }
            public void onActivationFailed(int statusCode) { result[0] = "onActivationFailed(" + statusCode + ")"; print(result[0]); }
        });

        // Android runs what the SDK started; the server's answer arrives on the main looper.
        do {
            phone.runStartedServices();
            // The result is not checked here. The loop goes on even without an answer, and the
            // printed result may be null.
            phone.until(() -> result[0] != null, 10000);
            phone.idle();
        } while (shadowOf(phone.app).peekNextStartedService() != null);

        print("activation result: " + result[0]);
        print("getStatus(): " + predictIO.getStatus());
        print("the API stand-in received:");
        for (ApiServer.Received r : phone.server.requests()) print("  " + r.method + " " + r.path + " " + r.body);
        phone.close();
    }

    private static void print(String line) {
        System.out.println("example: " + line);
    }
}
