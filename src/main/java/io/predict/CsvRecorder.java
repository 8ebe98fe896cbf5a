/*
 * Appends timestamped rows to one CSV file per data type, in a folder on external storage, and
 * turns Android broadcast intents into readable status rows. Each type code picks a file name and,
 * for most types, a header line. appendRow finds the file, writes the header only when it creates
 * the file, puts the current formatted time in front of the row and hands it to write.
 * logIntentEvent and logActivityRecord build row text and pass it through appendRow. overwriteCsv
 * replaces a file's whole content instead. clearOldFiles deletes everything in the folder except
 * zip archives.
 */
package io.predict;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * Static helpers that append data to CSV files on external storage
 * and delete those files again.
 */
public class CsvRecorder {

    public static final String NEWLINE = "\n";
    public static final String COLON = ":";
    private static final String TRIP_EVENT_FIRED_KEY = "TRIP_EVENT_FIRED";
    private static final String OLD_TRIP_EVENT_FIRED_KEY = "OLD_TRIP_EVENT_FIRED";
    /**
     * Computed once, when the class loads, from the external storage root.
     */
    public static final String DATA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PT_TripRecorder";
    public final static String CELL_TOWER_CSV = "cell_tower_data.csv";
    public final static String GPS_CSV = "gps_data.csv";
    public final static String ACTIVITY_CSV = "activity_recognition_data.csv";
    public final static String SENSOR_CSV = "sensor_data.csv";
    public final static String COMMON_CSV = "common_data.csv";
    public final static String BAROMETER_CSV = "barometer_data.csv";
    public final static String TRIP_CSV = "trip_data.csv";
    public final static String DEVICE_EVENTS_CSV = "device_events_data.csv";
    /**
     * Each type code selects both the header in getHeader and the file in getCsvFile. There is no
     * code 3.
     */
    public final static int TYPE_CELL_TOWER = 0;
    public final static int TYPE_GPS = 1;
    public final static int TYPE_ACTIVITY = 2;
    public final static int TYPE_COMMON = 4;
    public final static int TYPE_BAROMETER = 5;
    public final static int TYPE_TRIP = 6;
    public final static int TYPE_DEVICE_EVENT = 7;


    /**
     * Every header starts with the time column that appendRow fills in. TYPE_TRIP and unknown
     * codes get an empty string, which appendRow treats as having no header.
     */
    public static String getHeader(final int type) {
        String time = "time,";
        switch (type) {
            case TYPE_CELL_TOWER:
                return time + "signature,type,location_area_code,cell_id,primary_scrambling_code," +
                        "base_station_id,base_station_latitude,base_station_longitude,system_id,network_id";

            case TYPE_GPS:
                return time + "latitude,longitude,speed,accuracy,course";

            case TYPE_BAROMETER:
                return time + "pressure";

            case TYPE_ACTIVITY:
                return time + "in_vehicle,on_bicycle,on_foot,still,unknown,tilting,walking,running";

            case TYPE_COMMON:
                return time + "category,type,description";

            case TYPE_DEVICE_EVENT:
                return time + "intent_action,other_info";

            default:
                return "";
        }
    }

    private static File getCsvFile(int type) {

        // Every branch of the switch overwrites this value. The default branch handles
        // TYPE_DEVICE_EVENT and also any unlisted code such as 3, so every code resolves to a
        // file.
        String name = CELL_TOWER_CSV;

        switch (type) {
            case TYPE_CELL_TOWER:
                name = CELL_TOWER_CSV;
                break;

            case TYPE_GPS:
                name = GPS_CSV;
                break;

            case TYPE_BAROMETER:
                name = BAROMETER_CSV;
                break;

            case TYPE_ACTIVITY:
                name = ACTIVITY_CSV;
                break;

            case TYPE_COMMON:
                name = COMMON_CSV;
                break;

            case TYPE_TRIP:
                name = TRIP_CSV;
                break;

            default:
                //TYPE_DEVICE_EVENT
                name = DEVICE_EVENTS_CSV;
        }

        return getFile(name);
    }

    static File getFile(String name) {
        // Create the data directory on external storage and resolve the file in it
        File directory = new File(DATA_DIR);
        // Runs on every call and its result is ignored. An existing folder is fine, and a failure
        // to create one only shows up later, when the file is opened.
        directory.mkdirs();
        return new File(directory, name);
    }

    /**
     * When append is true, data is added to the end of the file; when false, the file is truncated
     * first. Either open failure or write failure reaches the caller as an IOException.
     */
    static void write(File file, String data, boolean append)
            throws IOException {
        // open output stream
        FileOutputStream fOut = new FileOutputStream(file, append);
        // OutputStreamWriter without a charset argument encodes with the platform default charset.
        OutputStreamWriter os = new OutputStreamWriter(fOut);

        try {
            // write data
            os.write(data);
            os.flush();
        } finally {
            // closed even when the write fails
            os.close();
            fOut.close();
        }
    }

    /**
     * Replaces the whole file with data plus a newline. Unlike appendRow, it adds no time column
     * and no header.
     */
    public static void overwriteCsv(String data, int type)
            throws IOException {
        // get the file
        File file = getCsvFile(type);

        //create file if doesnt exist
        if (!file.exists()) {
            // A failure to create the file is ignored here. The write below still tries to open
            // the file and throws an IOException to the caller if it cannot.
            try {
                file.createNewFile();
            } catch (IOException e) {

            }
        }

        write(file, data + "\n", false);
    }

    /**
     * Every non-null action ends with one row in the device events file: the action name followed
     * by eventLog. Recognised actions first add one or more category,type,description rows to the
     * common file. For example, ACTION_SCREEN_ON writes "Screen,Status,On" to the common file and
     * "android.intent.action.SCREEN_ON," to the device events file, each after a time column.
     */
    public static void logIntentEvent(Context context, Intent intent) throws IOException {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        // Starts with the comma that separates intent_action from other_info, so actions that add
        // no detail still produce both columns.
        String eventLog = ",";

        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            appendRow(TYPE_COMMON, "Screen,Status,On");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            appendRow(TYPE_COMMON, "Screen,Status,Off");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,UserPresent");
        } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,ConfigChanged");
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,AppInstalledOrUpdated");
        } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,AppUnInstalled");
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,AppUpdated");
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            appendRow(TYPE_COMMON, "Power,Status,Connected");
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            appendRow(TYPE_COMMON, "Power,Status,DisConnected");
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,Shutdown");
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Reads the current wired headset state from AudioManager, not from the intent's
            // extras.
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (manager.isWiredHeadsetOn()) {
                appendRow(TYPE_COMMON, "HeadPhone,Status,PluggedIn");
                eventLog += "PluggedIn";
            } else {
                appendRow(TYPE_COMMON, "HeadPhone,Status,PluggedOut");
                eventLog += "PluggedOut";
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // Rows are written only for a connected state. Other network state changes leave just
            // the device event row written at the end.
            if (DeviceUsageMonitor.isNetworkConnected(intent)) {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = manager.getConnectionInfo();
                String ssidName = wifiInfo.getSSID();
                appendRow(TYPE_COMMON, "WiFi,Status,Connected");
                appendRow(TYPE_COMMON, "WiFi,SSID," + ssidName);
                eventLog += ("WiFiConnected,SSID=" + ssidName);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (DeviceUsageMonitor.isWifiDisconnected(intent)) {
                appendRow(TYPE_COMMON, "WiFi,Status,DisConnected");
                eventLog += "WiFiDisconnected";
            }
        } else if (Intent.ACTION_DOCK_EVENT.equals(action)) {
            // Registering a null receiver returns the current sticky dock intent without keeping a
            // receiver. Its EXTRA_DOCK_STATE is read with -1 as the default when the extra is
            // absent.
            final Intent dockStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
            int dockState = dockStatus.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
            // Any value other than EXTRA_DOCK_STATE_UNDOCKED counts as docked. Only the car state
            // and the three desk states add a dock type row.
            boolean statusDocked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;
            boolean isCar = dockState == Intent.EXTRA_DOCK_STATE_CAR;
            boolean isDesk = dockState == Intent.EXTRA_DOCK_STATE_DESK
                    || dockState == Intent.EXTRA_DOCK_STATE_LE_DESK
                    || dockState == Intent.EXTRA_DOCK_STATE_HE_DESK;
            appendRow(TYPE_COMMON, "Dock,Status," + (statusDocked ? "Docked" : "UnDocked"));
            appendRow(TYPE_COMMON, "Dock,CodeConstant,"+dockState);
            if (statusDocked) {
                if (isCar)
                    appendRow(TYPE_COMMON, "Dock,Type,Car");
                if (isDesk)
                    appendRow(TYPE_COMMON, "Dock,Type,Desk");
            }
            eventLog += "EXTRA_DOCK_STATE=" + dockState;
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String details = "Name:" + device.getName() + ",Address" + COLON + device.getAddress();
            // When the bond state extra is missing, it reads as BOND_NONE and is logged as
            // Unpaired.
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (bondState == BluetoothDevice.BOND_BONDED) {
                appendRow(TYPE_COMMON, "Bluetooth,Status,Paired");
                eventLog += ("Paired," + details);
            } else if (bondState == BluetoothDevice.BOND_BONDING) {
                appendRow(TYPE_COMMON, "Bluetooth,Status,Pairing");
                eventLog += ("Pairing," + details);
            } else if (bondState == BluetoothDevice.BOND_NONE) {
                appendRow(TYPE_COMMON, "Bluetooth,Status,Unpaired");
                eventLog += ("Unpaired," + details);
            }
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            appendRow(TYPE_COMMON, "Bluetooth,Status,DeviceFound");
            eventLog += ("DeviceFound," + device.getName() + "," + device.getAddress());
        }
        // Runs for every non-null action, including ones with no branch above; those log only the
        // action name and a lone comma.
        appendRow(TYPE_DEVICE_EVENT, action + eventLog);
    }


    /**
     * Catches and prints every exception inside, so no failure reaches the caller despite the
     * throws clause.
     */
    public static void appendRow(final int type, final String data)
            throws IOException {
        try {
            // get the file
            File file = getCsvFile(type);

            String header = null;
            //create file if doesnt exist
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    header = getHeader(type);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // append data
            String time_date = PredictUtils.formatDate(new Date());
            // For example, data "Screen,Status,On" becomes "<formatted time>,Screen,Status,On"
            // followed by a newline.
            String rows = time_date + "," + data + "\n";

            // append header
            if (header != null && !header.equals(""))
                rows = header + "\n" + rows;

            write(file, rows, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies dataArray entries 2 through 9, eight values in the same order as the activity
     * header's columns after time, so the array needs at least ten entries. Nothing is written
     * unless ConfigChecker reports that a trip is being recorded.
     */
    public static void logActivityRecord(Context context, String[] dataArray) {
        try {
            if (ConfigChecker.isTripRecording(context)) {
                StringBuilder sb = new StringBuilder();
                sb.append(dataArray[2] + ",");
                sb.append(dataArray[3] + ",");
                sb.append(dataArray[4] + ",");
                sb.append(dataArray[5] + ",");
                sb.append(dataArray[6] + ",");
                sb.append(dataArray[7] + ",");
                sb.append(dataArray[8] + ",");
                sb.append(dataArray[9]);

                CsvRecorder.appendRow(CsvRecorder.TYPE_ACTIVITY, sb.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes each entry directly inside DATA_DIR whose name does not end in ".zip". Nothing
     * happens if the folder is missing or is not a directory.
     */
    public static void clearOldFiles() {
        File fileOrDirectory = new File(DATA_DIR);
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                try {
                    File file = new File(fileOrDirectory, children[i]);
                    // The result of delete is ignored, so a non-empty subfolder stays in place. An
                    // exception on one entry is swallowed so the loop continues with the rest.
                    if (!file.getName().endsWith(".zip")) {
                        file.delete();
                    }
                } catch (Exception e) {

                }
            }
        }
    }
}
