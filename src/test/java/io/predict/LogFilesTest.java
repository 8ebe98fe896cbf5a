/*
 * Checks the SDK's files in CsvRecorder.DATA_DIR: DataLogger's daily log per type code, activity
 * results that also go to the trip CSV only while trip recording is on, and CsvRecorder's
 * header-once appends and cleanup. The directory is a real one on disk that survives between
 * tests, which is why setUp empties it.
 */
package io.predict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.android.gms.location.DetectedActivity;

import io.predict.testapp.parktag.TripRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    private Phone phone;
    private final File dir = new File(CsvRecorder.DATA_DIR);

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // listFiles returns null when the directory does not exist yet.
        File[] old = dir.listFiles();
        if (old != null) for (File file : old) file.delete();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /** The lines of the day's log file of this type code (yyyyMMdd-null-CODE-model.csv). */
    private List<String> log(String code) throws Exception {
        // The name holds an eight-digit date, the literal "null", the type code and Build.MODEL.
        File[] files = dir.listFiles((d, name) -> name.matches("\\d{8}-null-" + code + "-" + Build.MODEL + "\\.csv"));
        // Exactly one file must match; the code is the failure message.
        assertEquals(code, 1, files.length);
        return Files.readAllLines(files[0].toPath());
    }

    private List<String> csv(String name) throws Exception {
        return Files.readAllLines(new File(dir, name).toPath());
    }

    @Test
    public void logLinesAreAppendedToTheFileOfTheirType() throws Exception {
        DataLogger.logDebug("first");
        DataLogger.logDebug("second");
        DataLogger.logStmp("prediction");

        List<String> events = log("EVE");
        // Keeps only this test's own lines, in the form millis,HH:mm:ss,message, since other code
        // can log to the same file.
        events.removeIf(line -> !line.matches("\\d+,\\d\\d:\\d\\d:\\d\\d,(first|second)"));
        assertEquals(2, events.size());
        assertTrue(events.get(0).endsWith(",first"));
        List<String> stmp = log("STMP");
        assertEquals(1, stmp.size());
        // STMP lines use ", " separators, unlike EVE's plain commas.
        assertTrue(stmp.get(0), stmp.get(0).matches("\\d+, \\d\\d:\\d\\d:\\d\\d, prediction"));
    }

    @Test
    public void activityResultsAreLoggedAndGoToTheTripCsvOnlyWhileTripRecording() throws Exception {
        // ON_FOOT at 70 and STILL at 20; each confidence lands in its type's column, and the rest
        // are 0.
        phone.activity(DetectedActivity.ON_FOOT, 70, DetectedActivity.STILL, 20);
        assertTrue(log("ACT").get(0).endsWith(",0,0,70,20,0,0,0,0,"));
        // No trip recording yet, so no activity CSV.
        assertFalse(new File(dir, CsvRecorder.ACTIVITY_CSV).exists());

        SettingsStore settings = SettingsStore.getInstance(phone.app);
        // All three flags are set: a valid key, the server's trip recording and the recorder's own
        // status.
        settings.setValidApiKey(true);
        settings.setServerTripRecordingStatus(true);
        TripRecorder.getInstance().setTripRecordingStatus(phone.app, true);
        phone.activity(DetectedActivity.IN_VEHICLE, 80, DetectedActivity.TILTING, 10);

        // The ACT log still receives every result.
        assertEquals(2, log("ACT").size());
        List<String> rows = csv(CsvRecorder.ACTIVITY_CSV);
        assertEquals(2, rows.size());
        // The header row comes first and appears only once.
        assertEquals(CsvRecorder.getHeader(CsvRecorder.TYPE_ACTIVITY), rows.get(0));
        assertTrue(rows.get(1), rows.get(1).endsWith(",80,0,0,0,0,10,0,0"));
    }

    @Test
    public void appendRowWritesTheHeaderOnceAndClearOldFilesKeepsOnlyZips() throws Exception {
        // The first append creates the file with the header "time,pressure".
        CsvRecorder.appendRow(CsvRecorder.TYPE_BAROMETER, "1013.2");
        CsvRecorder.appendRow(CsvRecorder.TYPE_BAROMETER, "1013.5");

        List<String> rows = csv(CsvRecorder.BAROMETER_CSV);
        assertEquals(3, rows.size());
        assertEquals("time,pressure", rows.get(0));
        // Each row is a date-time stamp followed by the value.
        assertTrue(rows.get(1), rows.get(1).matches("\\d{4}-\\d\\d-\\d\\dT[^,]+,1013\\.2"));
        assertTrue(rows.get(2), rows.get(2).endsWith(",1013.5"));

        assertTrue(new File(dir, "trip.zip").createNewFile());
        // Removes the CSV files and keeps only the zip.
        CsvRecorder.clearOldFiles();
        assertArrayEquals(new String[] {"trip.zip"}, dir.list());
    }
}
