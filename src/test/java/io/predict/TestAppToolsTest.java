/*
 * Checks the test app's helpers against the SDK's parking detector: TestAppLog's filtering by
 * flag, PBRecorder's one metrics record per recording session, PBRecorder.resetTracker, and how
 * home zones set through PTAppFunctions raise the detector's score. drive() sends the same ten
 * fixes through ParkingDetector and returns the last score, so one drive can be compared with and
 * without zones or recording. setUp collects every metrics record PBRecorder emits into metrics.
 */
package io.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.testapp.parktag.PTAppFunctions;
import io.predict.testapp.parkybot.PBRecorder;
import io.predict.testapp.parkybot.SDKEventMetrics;
import io.predict.testapp.testapps.TestAppLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestAppToolsTest {

    private Phone phone;
    private final List<SDKEventMetrics> metrics = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // The detector reads the trip's zones; a new TripTracker resets the detector, so it exists first.
        TripTracker.getInstance();
        PBRecorder.getInstance().setListener(metrics::add);
    }

    @After
    public void tearDown() {
        // Stops a recording a test left running, so the next test does not start in the middle of
        // one on the PBRecorder singleton.
        if (PBRecorder.getInstance().isRecordingEnabled()) PBRecorder.getInstance().stopRecording();
        phone.close();
    }

    /** A drive around a block (a turn every second fix) through the parking detector; its last score. */
    private double drive() {
        ParkingDetector detector = ParkingDetector.getInstance();
        // reset clears the previous drive's state, so each call scores the same fixes from
        // scratch.
        detector.reset();
        double latitude = 52.52, longitude = 13.40;
        for (int bearing : new int[] {1, 1, 1, 90, 90, 180, 180, 270, 270, 359}) {
            // cos gives the latitude step and sin the longitude step, e.g. bearing 90 adds 0.0005
            // to longitude and almost nothing to latitude; the bearings 1, 90, 180, 270 and 359
            // head roughly north, east, south, west and north again.
            latitude += Math.cos(Math.toRadians(bearing)) * 0.0003;
            longitude += Math.sin(Math.toRadians(bearing)) * 0.0005;
            detector.evaluateLocation(Phone.location(latitude, longitude, 3f, bearing, System.currentTimeMillis()));
        }
        return detector.getLastScore();
    }

    @Test
    public void sendLogReachesTheListenerOnlyWithItsFlagOn() {
        List<String> messages = new ArrayList<>();
        TestAppLog log = TestAppLog.getInstance();
        log.setListener(messages::add);

        log.setDetailLog(true);
        TestAppLog.sendLog("detail on", TestAppLog.LOGGING_DETAIL);
        log.setDetailLog(false);
        TestAppLog.sendLog("detail off", TestAppLog.LOGGING_DETAIL);

        // With the detail flag off, sendLog drops LOGGING_DETAIL messages, so only the first one
        // reaches the listener.
        assertEquals(List.of("detail on"), messages);
    }

    @Test
    public void recordingGivesOneMetricsRecordPerSession() {
        PBRecorder recorder = PBRecorder.getInstance();
        recorder.startRecording();
        drive();
        ParkingDetector detector = ParkingDetector.getInstance();
        long searchStart = detector.getCandidateStart();
        long peak = detector.getDetectedAt();
        double score = detector.getLastScore();
        // The drive must open a search and score above 100; otherwise the metrics fields below
        // would only be compared as zeros.
        assertTrue(searchStart > 0 && peak >= searchStart && score > 100);

        // Ends the session as a parking event would: this emits one metrics record and clears the
        // detector's candidate start.
        PBRecorder.onSDKParkedEventOrFinishedRecording();
        recorder.stopRecording();

        assertEquals(1, metrics.size());
        assertEquals(searchStart, metrics.get(0).finalSearchStartTime);
        assertEquals(peak, metrics.get(0).peekTime);
        assertEquals(score, metrics.get(0).finalScore, 0);
        assertEquals(0, detector.getCandidateStart());

        // A session with no drive still produces a record, so the count becomes 2.
        recorder.startRecording();
        recorder.stopRecording();
        assertEquals(2, metrics.size());
        assertFalse(recorder.isRecordingEnabled());
    }

    @Test
    public void resetTrackerStartsAFreshTrip() {
        TripTracker old = TripTracker.getInstance();
        old.setStopped(true);

        // resetTracker puts in a new TripTracker that is not stopped, and stops
        // PIOLocationService.
        PBRecorder.getInstance().resetTracker(phone.app);

        assertNotSame(old, TripTracker.getInstance());
        assertFalse(TripTracker.getInstance().isStopped());
        assertEquals(PIOLocationService.class.getName(),
                shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void homeZonesAddToTheSearchScoreExceptWhileRecording() {
        double plain = drive();
        // Each zone lies near the drive's path; adding the parking zone and then the map zone must
        // each raise the score.
        PTAppFunctions.setParkingHomeZone(52.5212, 13.4008);
        double parkingZone = drive();
        PTAppFunctions.setMapHomeZone(52.5215, 13.4010);
        double bothZones = drive();
        PBRecorder.getInstance().startRecording();
        double recording = drive();

        assertTrue(plain + " < " + parkingZone, plain < parkingZone);
        assertTrue(parkingZone + " < " + bothZones, parkingZone < bothZones);
        // While recording, the zones add nothing, so the score equals the plain drive.
        assertEquals(plain, recording, 1e-9);
    }
}
