/*
 * Robolectric tests of the battery alarm. The first run of the alarm only records a baseline
 * level, and the next run posts battery_stats and moves the baseline to the new level. setUp
 * resets tracking with a 3600 s battery interval so that the alarm is scheduled; each test reads
 * the alarm's saved intent and runs it directly.
 */
package io.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import apiserver.ApiServer;

import io.predict.sdk.detection.services.PIOComService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryReportTest {

    private Phone phone;
    private SettingsStore store;

    @Before
    public void setUp() throws Exception {
        // A fresh Phone clears the SDK's singletons and points the settings at a new API server.
        phone = new Phone();
        store = SettingsStore.getInstance(phone.app);
        // what the configuration does when the server turns battery reporting on (every hour)
        PredictUtils.resetTracking(phone.app, 3600);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void batteryAlarmRecordsBaselineThenSendsStats() throws Exception {
        // 45 of 50 is the 90 % checked as the baseline below.
        battery(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        phone.run(phone.alarm(PIOComService.ACTION_TRANSMIT_BATTERY_STATUS));
        assertEquals(90f, store.getBatteryStartLevel(), 0f);
        // Lets any queued request finish, so the zero count really shows that nothing was sent.
        phone.idle();
        assertEquals(0, phone.server.requests().size());

        // Backdating the baseline by 90 s makes levelCheckInterval fall between 90 and 100 seconds
        // without the test waiting.
        store.setBatteryStartTimeStamp(store.getBatteryStartTimeStamp() - 90_000); // the baseline was 90 s ago
        // 40 of 50 gives the 80 % expected as levelAtEnd.
        battery(40, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        JSONObject stats = send();

        assertEquals(90.0, stats.getDouble("levelAtStart"), 0);
        assertEquals(80.0, stats.getDouble("levelAtEnd"), 0);
        assertTrue(stats.toString(), stats.getLong("levelCheckInterval") >= 90 && stats.getLong("levelCheckInterval") < 100);
        assertEquals(0, stats.getInt("isRechargedInInterval"));
        assertEquals(1000.0, stats.getDouble("batteryCapacity"), 0); // Robolectric's power profile
        assertEquals("good", stats.getString("batteryHealth"));
        assertEquals("Li-ion", stats.getString("batteryTechnology"));
        assertEquals(0, stats.getInt("traggaRunning"));
        // Exactly these eight keys, no more.
        assertEquals(8, stats.length());
        // The level just sent becomes the baseline for the next interval.
        assertEquals(80f, store.getBatteryStartLevel(), 0f);
    }

    @Test
    public void rechargeAndHealthRules() throws Exception {
        // A FULL status by itself counts as recharged in the interval.
        battery(45, 50, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        phone.run(phone.alarm(PIOComService.ACTION_TRANSMIT_BATTERY_STATUS));
        JSONObject stats = send();
        assertEquals(1, stats.getInt("isRechargedInInterval"));
        assertEquals("overheat", stats.getString("batteryHealth"));

        // discharging now, but the charger was plugged in and out during the interval
        phone.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Delivers the power-connected broadcast before the next alarm run reads the battery.
        phone.idle();
        // Health 0 is none of the named constants, so an empty health string is expected.
        battery(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        stats = send();
        assertEquals(1, stats.getInt("isRechargedInInterval"));
        assertEquals("", stats.getString("batteryHealth"));
    }

    /** The phone's sticky battery state. */
    private void battery(int level, int scale, int status, int health) {
        // Sent sticky, so it stays readable after the broadcast, as a real battery state does.
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
    }

    /** Runs the battery alarm once more and returns the battery_stats the stand-in received. */
    private JSONObject send() throws Exception {
        // The count from before the run makes the wait below look for a new request, not an
        // earlier one.
        int before = phone.server.count("battery_stats");
        phone.run(phone.alarm(PIOComService.ACTION_TRANSMIT_BATTERY_STATUS));
        // Fails the test if no battery_stats request arrives within 10 s.
        assertTrue(phone.until(() -> phone.server.count("battery_stats") > before, 10000));
        ApiServer.Received received = phone.server.await("battery_stats", 0);
        assertNotNull(received);
        // The stats sit under the battery_stats key of the posted body.
        return new JSONObject(received.body).getJSONObject("battery_stats");
    }
}
