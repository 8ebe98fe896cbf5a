/*
 * Each test builds a fresh Phone with no valid key, fires one trigger and polls the API server's
 * count of configuration requests, which the licence check posts. Wifi changes are simulated by
 * setting the shadow connectivity state and sending the system broadcast.
 */
package io.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import io.predict.sdk.detection.services.PIOComService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** While the key is not valid, the licence alarm, wifi coming up and the Sony stamina status each ask the server again. */
@RunWith(RobolectricTestRunner.class)
public class LicenceRecheckTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void licenceAlarmAsksAgain() throws Exception {
        // With no valid key stored, the server's refusal is expected to reach the listener as
        // "failed 401".
        PredictIO.getInstance(phone.app).start(phone.activation);
        phone.runStartedServices();
        assertTrue(phone.until(() -> phone.calls.contains("failed 401"), 10000));
        int before = phone.server.count("configuration");

        // Runs the scheduled alarm's saved intent directly, as if AlarmManager fired it.
        phone.run(phone.alarm(PIOComService.ACTION_LICENSE_CHECK));

        assertTrue(phone.until(() -> phone.server.count("configuration") > before, 10000));
    }

    @Test
    public void wifiConnectedAsksAgainAfterFiveSeconds() {
        wifi(true);

        // Nothing is started at once; the check waits for the delay below.
        assertNull(shadowOf(phone.app).peekNextStartedService());
        // Advancing the main looper by 5 s runs the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        phone.runStartedServices();

        assertTrue(phone.until(() -> phone.server.count("configuration") > 0, 10000));
    }

    @Test
    public void wifiAsksOnlyWhenConnectedAndKeyNotValid() {
        wifi(false);
        // The key becomes valid between the down and up events, so the wifi connect happens with a
        // valid key.
        SettingsStore.getInstance(phone.app).setValidApiKey(true);
        wifi(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        // Neither a started service nor a request is expected.
        assertNull(shadowOf(phone.app).peekNextStartedService());
        assertEquals(0, phone.server.count("configuration"));
    }

    @Test
    public void sonyStaminaStatusRefreshesTheLicence() throws Exception {
        phone.run(new Intent(phone.app, PIOComService.class).setAction(PIOComService.ACTION_SONY_STAMINA_ACTIVE_STATUS));

        // The stamina-status action hands over to the licence check as the next started service
        // instead of posting itself.
        Intent next = shadowOf(phone.app).peekNextStartedService();
        assertEquals(PIOComService.ACTION_LICENSE_CHECK, next.getAction());
        phone.runStartedServices();
        assertTrue(phone.until(() -> phone.server.count("configuration") > 0, 10000));
    }

    /** The phone's wifi goes up or down and the system broadcasts it. */
    private void wifi(boolean connected) {
        // Arguments: detailed state, wifi type, subtype 0, available, and the coarse state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The connectivity manager is set too, so code that queries it rather than the broadcast
        // extra sees the same state.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        phone.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // Delivers the broadcast to the registered receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
