/*
 * Records sensor readings in timed windows on its own looper thread and hands each window's
 * statistics to a listener. start() takes a wake lock and posts MSG_START after a delay. MSG_START
 * registers the sensors enabled in SettingsStore and schedules MSG_STOP after the recording
 * length. MSG_STOP unregisters the sensors, schedules the next MSG_START unless the repeat count
 * is used up, and passes the collector's JSON to the listener. Sensor events feed the shared
 * sensorData collector through recordSensorValues. stop() unregisters the sensors, clears pending
 * messages, quits the looper and releases the wake lock.
 */
package io.predict;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import io.predict.testapp.testapps.TestAppLog;

import org.json.JSONObject;

public class SensorController extends Handler implements SensorEventListener {
	private static final int MSG_STOP = 0;
	private static final int MSG_START = 1;

    /**
     * When passed as the repeat count, recording windows continue until stop() is called.
     */
    public static final int INFINITE_REPEAT = -1;

	private ParkingStates.ParkingState parkingState;
	private PowerManager.WakeLock wakeLock;
	private SensorDataListener listener;
	private Context context;
	private SensorManager sensorManager;
	private StatsCollector sensorData;
    /**
     * completedRuns counts the MSG_STOP windows finished since the last start(). start() resets it
     * to zero.
     */
    private int repeatCount = INFINITE_REPEAT, completedRuns = 0;

	public SensorController(final Context context) {
		// Each instance gets its own LooperThread, and every MSG_START and MSG_STOP is handled on
		// that thread's looper.
		super(new LooperThread("TMSensorController_Thread").getLooperBlocking());
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.context = context;
	}

	/**
	 * delay is in milliseconds and applies only to the first window. repeat is a window count or
	 * INFINITE_REPEAT. Any exception is printed and swallowed, so the caller gets no signal of a
	 * failed start.
	 */
	public void start(final ParkingStates.ParkingState parkingState, final SensorDataListener listener, final long delay, final int repeat) {
		try {
			// An active run is stopped before the next one starts. The looper is kept, so the
			// next run's messages are delivered; only stop() quits it.
			if (hasListener()) {
				try {
					unregisterSensors();
					removeCallbacksAndMessages(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// acquireWakeLock releases a held lock first, so repeated starts keep at most one
			// lock.
			acquireWakeLock();
			this.parkingState = parkingState;
            this.repeatCount = repeat;
            this.completedRuns = 0;
			this.listener = listener;
			this.sensorData = new StatsCollector();
			DataLogger.logStmp("TM_SENSOR_CONTROLLER_STARTED, " + this.parkingState.name());
			sendEmptyMessageDelayed(MSG_START, delay);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private boolean hasListener() {
		return listener != null;
	}

	/**
	 * Each step has its own try block, so a failure in one step does not skip the later steps.
	 */
	public void stop() {
		try {
			try {
				unregisterSensors();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				removeCallbacksAndMessages(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The looper is quit only once start() has set a listener.
				if (listener != null) {
					getLooper().quit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			sensorData = null;
			releaseWakeLock();
			System.gc();
			// If start() was never called, parkingState is null and this line throws. The outer
			// catch ignores that after the wake lock has already been released.
			DataLogger.logStmp("TM_SENSORCONTROLLER_STOPPED, " + this.parkingState.name());
		}catch (Exception e){

		}
	}

	public interface SensorDataListener {
		void onDataReady(ParkingStates.ParkingState parkingState, JSONObject data);
	}

	/**
	 * Each of the seven sensor kinds is registered only if its setting is true, and every setting
	 * defaults to false. The frequency setting is passed as the sampling period in microseconds,
	 * so the 10000 default means about one sample every 10 ms.
	 */
	private void registerSensors() {
	    final SettingsStore settingsStore = SettingsStore.getInstance(context);
	    float noValues[] = new float[0];

        if (settingsStore.getBoolean("server_transport_mode_prediction_acceleration_enabled", false)) {
            Sensor linearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // An empty array makes valueAt return null for every index. Each key of this sensor is
            // therefore added once with a null value before any event arrives.
            recordSensorValues(Sensor.TYPE_LINEAR_ACCELERATION, noValues);
            int frequency = settingsStore.getInt("server_transport_mode_prediction_acceleration_frequency", 10000);
            sensorManager.registerListener(this, linearAcceleration, frequency);
        }

        if (settingsStore.getBoolean("server_transport_mode_prediction_rotation_enabled", false)) {
            Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            recordSensorValues(Sensor.TYPE_GYROSCOPE, noValues);
            int frequency = settingsStore.getInt("server_transport_mode_prediction_rotation_frequency", 10000);
            sensorManager.registerListener(this, rotation, frequency);
        }

		if (settingsStore.getBoolean("server_transport_mode_prediction_rotation_vector_enabled", false)) {
			Sensor rotation_vector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			recordSensorValues(Sensor.TYPE_ROTATION_VECTOR, noValues);
			int frequency = settingsStore.getInt("server_transport_mode_prediction_rotation_vector_frequency", 10000);
			sensorManager.registerListener(this, rotation_vector, frequency);
		}

		if (settingsStore.getBoolean("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", false)) {
			Sensor geomagnetic_rotation_vector = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
			recordSensorValues(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, noValues);
			int frequency = settingsStore.getInt("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", 10000);
			sensorManager.registerListener(this, geomagnetic_rotation_vector, frequency);
		}

		if (settingsStore.getBoolean("server_transport_mode_prediction_game_rotation_vector_enabled", false)) {
			Sensor game_rotation_vector = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
			recordSensorValues(Sensor.TYPE_GAME_ROTATION_VECTOR, noValues);
			int frequency = settingsStore.getInt("server_transport_mode_prediction_game_rotation_vector_frequency", 10000);
			sensorManager.registerListener(this, game_rotation_vector, frequency);
		}

		if (settingsStore.getBoolean("server_transport_mode_prediction_azimuth_pitch_roll_enabled", false)) {
            // This sensor's three values are stored as azimuth, pitch and roll.
            Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            recordSensorValues(Sensor.TYPE_ORIENTATION, noValues);
            int frequency = settingsStore.getInt("server_transport_mode_prediction_azimuth_pitch_roll_frequency", 10000);
            sensorManager.registerListener(this, orientation, frequency);
        }

		if (settingsStore.getBoolean("server_transport_mode_prediction_pressure_enabled", false)) {
			Sensor pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			recordSensorValues(Sensor.TYPE_PRESSURE, noValues);
			int frequency = settingsStore.getInt("server_transport_mode_prediction_pressure_frequency", 10000);
			sensorManager.registerListener(this, pressure, frequency);
		}

	}

	private void unregisterSensors() {
		if(sensorManager != null) {
			// One call removes this listener from every sensor it was registered on.
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		recordSensorValues(event.sensor.getType(), event.values);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * The sensor type chooses the key names, and each value is added to the current window's
	 * collector. Any exception is swallowed. For example, an event arriving after MSG_STOP has set
	 * sensorData to null is dropped.
	 */
	public void recordSensorValues(int type, float[] values) {
		final String PRESSURE_KEY = "pressure";
		final String ROTATION_KEY = "rotation";
		final String ROTATION_VECTOR_KEY = "rotation_vector";
		final String GEOMAGNETIC_ROTATION_VECTOR_KEY = "geomagnetic_rotation_vector";
		final String GAME_ROTATION_VECTOR_KEY = "game_rotation_vector";
		final String LINEAR_ACCELERATION_KEY = "acceleration";
		try {
		switch (type) {
			case Sensor.TYPE_PRESSURE:
				sensorData.addValue(PRESSURE_KEY, valueAt(values, 0));
				break;
			case Sensor.TYPE_ROTATION_VECTOR:
				// Events with fewer than five values record the missing indexes as null.
				sensorData.addValue(ROTATION_VECTOR_KEY+"_x", valueAt(values, 0));
				sensorData.addValue(ROTATION_VECTOR_KEY+"_y", valueAt(values, 1));
				sensorData.addValue(ROTATION_VECTOR_KEY+"_z", valueAt(values, 2));
				sensorData.addValue(ROTATION_VECTOR_KEY+"_cos", valueAt(values, 3));
				sensorData.addValue(ROTATION_VECTOR_KEY+"_radian", valueAt(values, 4));
				break;
			case Sensor.TYPE_GYROSCOPE:
				sensorData.addValue(ROTATION_KEY+"_x", valueAt(values, 0));
				sensorData.addValue(ROTATION_KEY+"_y", valueAt(values, 1));
				sensorData.addValue(ROTATION_KEY+"_z", valueAt(values, 2));
				break;
			case Sensor.TYPE_ORIENTATION:
				sensorData.addValue("azimuth", valueAt(values, 0));
				sensorData.addValue("pitch", valueAt(values, 1));
				sensorData.addValue("roll", valueAt(values, 2));
				break;
			case Sensor.TYPE_LINEAR_ACCELERATION:
				sensorData.addValue(LINEAR_ACCELERATION_KEY+"_x", valueAt(values, 0));
				sensorData.addValue(LINEAR_ACCELERATION_KEY+"_y", valueAt(values, 1));
				sensorData.addValue(LINEAR_ACCELERATION_KEY+"_z", valueAt(values, 2));
				break;
			case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
				sensorData.addValue(GEOMAGNETIC_ROTATION_VECTOR_KEY+"_x", valueAt(values, 0));
				sensorData.addValue(GEOMAGNETIC_ROTATION_VECTOR_KEY+"_y", valueAt(values, 1));
				sensorData.addValue(GEOMAGNETIC_ROTATION_VECTOR_KEY+"_z", valueAt(values, 2));
				sensorData.addValue(GEOMAGNETIC_ROTATION_VECTOR_KEY+"_cos", valueAt(values, 3));
				sensorData.addValue(GEOMAGNETIC_ROTATION_VECTOR_KEY+"_radian", valueAt(values, 4));
				break;
			case Sensor.TYPE_GAME_ROTATION_VECTOR:
				sensorData.addValue(GAME_ROTATION_VECTOR_KEY+"_x", valueAt(values, 0));
				sensorData.addValue(GAME_ROTATION_VECTOR_KEY+"_y", valueAt(values, 1));
				sensorData.addValue(GAME_ROTATION_VECTOR_KEY+"_z", valueAt(values, 2));
				// The fourth value is stored under the bare key, without a suffix.
				sensorData.addValue(GAME_ROTATION_VECTOR_KEY, valueAt(values, 3));
				break;
			default:
				break;
			}
		}catch(Exception e){

		}
	}

	private Double valueAt(float[] values, int index) {
		Double tempVal = null;
		// An index past the end gives null. For a three-value event, index 3 returns null.
		if (values.length > index) {
			tempVal = (double) values[index];
		}
		return tempVal;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		final SettingsStore settingsStore = SettingsStore.getInstance(context);
		switch (msg.what) {
		case MSG_STOP:
			// Closing a window also stops the TransportDetector singleton.
			TransportDetector.getInstance().stop();
			TestAppLog.sendLog("Sensor logging finished.", TestAppLog.LOGGING_DETAIL);
			unregisterSensors();
			// The interval is in seconds, and multiplying a long keeps the result in milliseconds
			// without int overflow. The 300 default means the next window starts 300000 ms later.
			final long intervalDelay = settingsStore.getInt("server_transport_mode_prediction_interval_delay_seconds", 300);
            boolean stop = false;
            // schedule the next recording until the requested number of runs is reached
            if(repeatCount == INFINITE_REPEAT) {
                sendEmptyMessageDelayed(MSG_START, intervalDelay*1000);
            } else {
                ++completedRuns;
                if(completedRuns < repeatCount) {
                    sendEmptyMessageDelayed(MSG_START, intervalDelay*1000);
                } else {
                    stop = true;
                }
            }
			// The listener is called before stop(), so the last window's data is still delivered
			// before the looper quits.
			listener.onDataReady(parkingState, sensorData.toJson());

            if(stop) {
                this.stop();
            }

			// The collector is dropped, and events arriving before the next MSG_START are ignored
			// by recordSensorValues.
			sensorData = null;
			System.gc();
			break;
		case MSG_START:
			// A new collector for each window keeps each JSON limited to one recording window.
			sensorData = new StatsCollector();
			TestAppLog.sendLog("Sensor logging started.", TestAppLog.LOGGING_DETAIL);
			// The recording length is in seconds. The 120 default schedules MSG_STOP 120000 ms
			// after the window opens.
			final long duration = settingsStore.getInt("server_transport_mode_prediction_recording_length_seconds", 120);
			sendEmptyMessageDelayed(MSG_STOP, duration * 1000);
			registerSensors();
			break;
		default:
			break;
		}
	}

	public void acquireWakeLock() {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		releaseWakeLock();
		// A partial wake lock is used. Because the previous lock was released on the line above,
		// at most one lock is held.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		// The lock is released only while held, and then the field is cleared.
		if (this.wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * PARKED maps to "Post-Vacated" and VACATED maps to "Pre-Vacated". Any other state gives an
	 * empty string, and a null state throws on the switch.
	 */
	public static String describeParkingState(final ParkingStates.ParkingState parkingState) {
		String state = "";
		switch (parkingState) {
		case PARKED:
			state = "Post-Vacated";
			break;
		case VACATED:
			state = "Pre-Vacated";
			break;
		default:
			break;
		}
		return state;
	}
}
