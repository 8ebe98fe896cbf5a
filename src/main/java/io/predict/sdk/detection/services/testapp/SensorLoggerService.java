/*
 * Records motion and orientation sensor readings to a CSV file while the service runs.
 * onStartCommand opens an appending writer and registers one shared listener for six sensors. Each
 * event's values are copied and handed to an AsyncTask, which formats them and writes a row whose
 * leading empty fields place them under that sensor's header columns. Rows are buffered and
 * flushed every 109 handled events, and onDestroy unregisters the listener, clears the static
 * running flag and closes the writer. Pitch values from the orientation sensor also feed a
 * 100-sample moving average that static callers can read.
 */
package io.predict.sdk.detection.services.testapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.IBinder;

import io.predict.CsvRecorder;
import io.predict.PredictUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SensorLoggerService extends Service {

    /**
     * Tags each row so writeSensorLine can pick its column offset; only the six sensor kinds in
     * that switch produce values, and any other kind gives a row holding only the timestamp.
     */
    public enum SensorKind {
        LOCATION, ACTIVITY, EVENT, ACCELEROMETER, GYROSCOPE, GAME_ROTATION_VECTOR, GEOMAGNETIC_ROTATION_VECTOR, ROTATION_VECTOR, ORIENTATION, EXCEPTION
    };

    /**
     * Static so other components can read it; set before sensors register and cleared in
     * onDestroy, and event tasks that run after it turns false stop without writing.
     */
    public static boolean running = false;
    private SensorEventListener listener;
    private SensorManager sensorManager;
    private Sensor linearAccelerationSensor;
    private Sensor rotationVectorSensor;
    private Sensor gyroscopeSensor;
    private Sensor gameRotationSensor;
    private Sensor geomagneticSensor;
    private Sensor orientationSensor;
    /**
     * Static but recreated in each onCreate, so getAverageOrientation reads the history of the
     * current service instance.
     */
    private static MovingAverageList orientationHistory;
    private BufferedWriter writer;
    /**
     * Counts handled events since the last explicit flush; see handleSensorEvent.
     */
    int writeCount;
    private static File logDirectory = new File(CsvRecorder.DATA_DIR);

    public static final String logFileName = "sensor_data.csv";

    @Override
    public void onCreate() {
        super.onCreate();
        // Holds the last 100 pitch samples, about one second of data if the sensor delivers at the
        // 10 ms period requested in registerSensors.
        orientationHistory = new MovingAverageList(100);
    }

    public static void start(Context ctx) {
        try {
            ctx.startService(new Intent(ctx, SensorLoggerService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, SensorLoggerService.class));
        } catch (Exception e) {
        }
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it, so logging
     * resumes only on another start call; openWriter returns early if a writer is already open.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        try {
            openWriter();
            registerSensors();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Opens the CSV in append mode, so rows from earlier runs are kept, and writes the header only
     * when the file did not exist before this call, keeping a single header at the top. On
     * IOException the writer may stay null, and writeLine calls this again before every row.
     */
    private void openWriter() {
        if (writer != null) {
            return;
        }
        String header = "";
        logDirectory.mkdirs();
        String fileName = logFileName == null ? "" : logFileName;
        File csvFile = new File(logDirectory, fileName);
        boolean fileAlreadyExists = csvFile.exists();
        try {
            if (!fileAlreadyExists) {
                csvFile.createNewFile();
                // 24 columns: time, 3 linear acceleration, 3 gyroscope, 5 rotation vector, 5
                // geomagnetic rotation vector, 4 game rotation vector and 3 orientation;
                // writeSensorLine pads each row to follow this order.
                header = "time,acceleration_x,acceleration_y,acceleration_z,rotation_x,rotation_y,rotation_z,rotation_vector_x,rotation_vector_y,rotation_vector_z,rotation_vector_cos,rotation_vector_radian,geomagnetic_rotation_vector_x,geomagnetic_rotation_vector_y,geomagnetic_rotation_vector_z,geomagnetic_rotation_vector_cos,geomagnetic_rotation_vector_radian,game_rotation_vector_x,game_rotation_vector_y,game_rotation_vector_z,game_rotation_vector,azimuth,pitch,roll";
            }
            writer = new BufferedWriter(new FileWriter(csvFile, true));
            if (!fileAlreadyExists) {
                writer.append(header + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering first stops new events; tasks already queued then see running as false
            // and return without writing.
            unregisterSensors();
            running = false;
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Passes the same cached listener that registerSensors used, so one call removes it from all
     * six sensors.
     */
    public void unregisterSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(getListener());
        }
    }

    private void registerSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        rotationVectorSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        linearAccelerationSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gameRotationSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        geomagneticSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // The last argument is a period in microseconds: 10000 asks for one event every 10 ms,
        // about 100 Hz, per sensor. getDefaultSensor returns null for a sensor type the device
        // lacks.
        sensorManager.registerListener(getListener(), linearAccelerationSensor, 10000);
        sensorManager.registerListener(getListener(), rotationVectorSensor, 10000);
        sensorManager.registerListener(getListener(), gyroscopeSensor, 10000);
        sensorManager.registerListener(getListener(), gameRotationSensor, 10000);
        sensorManager.registerListener(getListener(), geomagneticSensor, 10000);
        sensorManager.registerListener(getListener(), orientationSensor, 10000);
    }

    /**
     * Created once and cached, so every register and unregister call passes the same object; a
     * fresh instance would not match the existing registrations.
     */
    public SensorEventListener getListener() {
        if (listener == null) {
            listener = new SensorEventListener() {

                @Override
                public void onSensorChanged(final SensorEvent event) {
                    try {
                        // Every event becomes its own AsyncTask, so file writes happen off the
                        // sensor callback thread. The values are copied here, as the framework
                        // reuses the event and overwrites them before the task runs.
                        new SensorEventTask(event.values.clone()).execute(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

            };
        }
        return listener;
    }

    /**
     * Carries the copied values; the event itself is passed only so its sensor type can be read.
     */
    private class SensorEventTask extends AsyncTask<SensorEvent, Void, Void> {

        private final float[] values;

        SensorEventTask(float[] values) {
            this.values = values;
        }

        @Override
        protected Void doInBackground(SensorEvent... params) {

            try {
                SensorEvent event = params[0];
                handleSensorEvent(event, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Runs on an AsyncTask worker thread. Each case checks that the array is long enough for the
     * columns it writes, e.g. five for rotation vectors (x, y, z, cos, radian), and returns early
     * otherwise, so short events neither write a row nor count toward the flush.
     */
    public void handleSensorEvent(SensorEvent event, float[] values) {
        if (!running) {
            unregisterSensors();
            return;
        }
        try {
            StringBuilder data = new StringBuilder(10);
            switch (event.sensor.getType()) {
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    if (values == null || values.length < 3) {
                        return;
                    }

                    data.append(values[0]).append(",").append(values[1]).append(",")
                            .append(values[2]);
                    writeSensorLine(data.toString(), SensorKind.ACCELEROMETER);
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    if (values == null || values.length < 3) {
                        return;
                    }
                    data.append(values[0]).append(",").append(values[1]).append(",")
                            .append(values[2]);
                    writeSensorLine(data.toString(), SensorKind.GYROSCOPE);
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    if (values == null || values.length < 5) {
                        return;
                    }
                    data.append(values[0]).append(",").append(values[1]).append(",")
                            .append(values[2]).append(",").append(values[3])
                            .append(",").append(values[4]);

                    writeSensorLine(data.toString(), SensorKind.ROTATION_VECTOR);
                    break;
                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    if (values == null || values.length < 4) {
                        return;
                    }
                    data.append(values[0]).append(",").append(values[1]).append(",")
                            .append(values[2]).append(",").append(values[3]);
                    writeSensorLine(data.toString(), SensorKind.GAME_ROTATION_VECTOR);
                    break;
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    if (values == null || values.length < 5) {
                        return;
                    }
                    data.append(values[0]).append(",").append(values[1]).append(",")
                            .append(values[2]).append(",").append(values[3])
                            .append(",").append(values[4]);
                    writeSensorLine(data.toString(), SensorKind.GEOMAGNETIC_ROTATION_VECTOR);
                    break;
                case Sensor.TYPE_ORIENTATION:
                    if (values == null || values.length < 3) {
                        return;
                    }
                    data.append(values[0]).append(",").append(values[1]).append(",")
                            .append(values[2]);
                    writeSensorLine(data.toString(), SensorKind.ORIENTATION);
                    // Index 1 is the pitch value of the orientation row, and only pitch goes into
                    // the moving average.
                    orientationHistory.addSample(values[1]);
                default:
                    break;
            }
            // Counts every event that reaches here, unknown types included; the 109th makes the
            // count exceed 108, so the buffer is flushed and the count restarts at 0.
            writeCount++;
            if (writeCount > 108) {
                writeCount = 0;
                writer.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * With no samples, the float division 0/0 gives NaN.
     */
    public static float getAverageOrientation() {
        return orientationHistory.average();
    }

    /**
     * Starts each row with the current wall-clock time, not the event's timestamp, then pads with
     * empty fields so the values land under their header columns. For example, GYROSCOPE adds four
     * commas: the first ends the time field and the other three leave the acceleration columns
     * empty, so its three values fill rotation_x to rotation_z.
     */
    public void writeSensorLine(String sensorValues, SensorKind sensorKind) {
        StringBuilder row = new StringBuilder(50);
        row.append(PredictUtils.formatDate(new Date()));
        switch (sensorKind) {
            case ACCELEROMETER:
                row.append(",").append(sensorValues)
                        .append(",,,,,,,,,,,,,,,,,,,,");
                break;
            case GYROSCOPE:
                row.append(",,,,").append(sensorValues)
                        .append(",,,,,,,,,,,,,,,,,");
                break;
            case ROTATION_VECTOR:
                row.append(",,,,,,,").append(sensorValues)
                        .append(",,,,,,,,,,,,");
                break;
            case GEOMAGNETIC_ROTATION_VECTOR:
                row.append(",,,,,,,,,,,,")
                        .append(sensorValues).append(",,,,,,,");
                break;
            case GAME_ROTATION_VECTOR:
                row.append(",,,,,,,,,,,,,,,,,")
                        .append(sensorValues).append(",,,");
                break;
            case ORIENTATION:
                row.append(",,,,,,,,,,,,,,,,,,,,,")
                        .append(sensorValues);
                break;
            default:
                break;
        }

        writeLine(row.toString());
    }

    /**
     * Synchronized on the service so rows from concurrent tasks are appended whole, one after
     * another.
     */
    private synchronized void writeLine(String line) {
        try {
            openWriter();
            writer.append(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed-size window that keeps a running sum, so average() needs no loop over the samples.
     */
    public class MovingAverageList extends ArrayList {

        int capacity = 0;
        float sum;

        public MovingAverageList(int capacity) {
            super();
            this.capacity = capacity;
        }

        /**
         * When the list is full, the oldest sample is subtracted from the sum and removed before
         * the new one is added, so size never exceeds capacity; with capacity 100, the 101st
         * sample evicts the first.
         */
        public boolean addSample(Float item) {
            if (this.size() == capacity) {
                sum -= (Float) this.get(0);
                remove(0);
            }
            super.add(item);
            sum += item;
            return true;
        }

        public float average() {
            return sum / size();
        }

        @Override
        public boolean add(Object object) {
            return addSample((Float) object);
        }
    }
}
