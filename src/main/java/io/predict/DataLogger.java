/*
 * Writes timestamped comma-separated rows to CSV files through CsvRecorder, with one file per log
 * type per day. Most log methods hand a String array to buildLine, which fills the first two slots
 * with epoch milliseconds and an HH:mm:ss time and turns nulls into empty fields. The proximity
 * note, interface and STMP methods build their lines directly. write derives the file name from
 * the current date, sessionTag, the type code and the device model. Write failures are printed and
 * swallowed, so logging calls do not throw.
 */
package io.predict;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DataLogger {
	/**
	 * CODE_0 to CODE_5 take their values from the Play services activity type constants; the rest
	 * are fixed literals, some repeated (CODE_7, CODE_15 and CODE_16 are all 2).
	 */
	public static final int CODE_0 = DetectedActivity.IN_VEHICLE;
	public static final int CODE_1 = DetectedActivity.ON_BICYCLE;
	public static final int CODE_2 = DetectedActivity.ON_FOOT;
	public static final int CODE_3 = DetectedActivity.STILL;
	public static final int CODE_4 = DetectedActivity.UNKNOWN;
	public static final int CODE_5 = DetectedActivity.TILTING;
	public static final int CODE_6 = 6;

	public static final int CODE_7 = 2;
	public static final int CODE_8 = 3;
	public static final int CODE_9 = 4;
	public static final int CODE_10 = 5;
	public static final int CODE_11 = 6;
	public static final int CODE_12 = 7;
	public static final int CODE_13 = 8;
	public static final int CODE_14 = 9;
	public static final int CODE_15 = 2;
	public static final int CODE_16 = 2;

	public static final String CELL_CHANGED_EVENT = "CELL_CHANGED";
	public static final String VEHICLE_STARTED_EVENT = "VEHICLE_STARTED";
	public static final String VEHICLE_STOPPED_EVENT = "VEHICLE_STOPPED";
	public static final String PARKING_VACATED_EVENT = "PARKING_VACATED";
	public static final String VEHICLE_STARTED_AGAIN_EVENT = "VEHICLE_STARTED_AGAIN";

	/**
	 * Becomes part of every file name; while it is null, string concatenation puts the text "null"
	 * there.
	 */
	public static String sessionTag = null;

	public static void logDebug(String message) {
		write(buildLine(new String[] { null, null, message }), LogType.EVENT);
	}

	public static void logException(Exception e) {

		try {
			// Only the top stack frame is logged. If the trace is empty, indexing it throws, the
			// nested catch prints that exception, and nothing is written.
			String eStr = e.toString() + " at "
					+ e.getStackTrace()[0].toString();
			write(buildLine(new String[] { null, null, eStr }),
					LogType.EXCEPTION);
		} catch (Exception nestedException) {
			nestedException.printStackTrace();
		}
	}

	public static void logLocation(Location loc) {
		write(buildLine(new String[] { null, null,
				String.valueOf(loc.getLatitude()),
				String.valueOf(loc.getLongitude()),
				String.valueOf(loc.getSpeed()),
				String.valueOf(loc.getAccuracy()),
				String.valueOf(loc.getBearing()) }), LogType.LOCATION);
	}

	public static void logActivity(ActivityRecognitionResult result,
			Context context) {
		// Indexed by activity type, each slot holds that type's confidence. Types missing from the
		// result stay 0, and a type listed twice keeps its last confidence.
		int[] activities = new int[9];

		for (DetectedActivity detected : result.getProbableActivities()) {
			activities[detected.getType()] = detected.getConfidence();
		}

		// The row holds timestamp slots, then slots 0 to 5, 7 and 8 of the confidence array, then
		// a final null that becomes an empty trailing field.
		String[] row = new String[] { null, null, String.valueOf(activities[0]),
				String.valueOf(activities[1]), String.valueOf(activities[2]),
				String.valueOf(activities[3]), String.valueOf(activities[4]),
				String.valueOf(activities[5]), String.valueOf(activities[7]),
				String.valueOf(activities[8]), null };
		// CsvRecorder gets the array before buildLine runs. buildLine writes into the same array,
		// so this call sees the null slots, not the timestamps.
		CsvRecorder.logActivityRecord(context, row);
		write(buildLine(row), LogType.ACTIVITY);
	}
	
	/**
	 * Mutates the caller's array in place. Example: {null, null, "a", null} becomes
	 * "<millis>,<HH:mm:ss>,a," because the last null turns into an empty field and no separator
	 * follows the final element.
	 */
	private static String buildLine(String[] row) {
		row[0] = String.valueOf(new Date().getTime());
		row[1] = new SimpleDateFormat("HH:mm:ss").format(new Date());
		StringBuilder line = new StringBuilder();

		for (int i = 0; i < row.length; i++) {
			if (row[i] == null) {
				row[i] = "";
			}
			line.append(row[i]).append(row.length - 1 == i ? "" : ",");
		}

		return line.toString();
	}

	private static String buildLineFromList(ArrayList<String> row) {
		Date date = new Date();
		StringBuilder line = new StringBuilder();
		line.append(String.valueOf(date.getTime())).append(
				new SimpleDateFormat("HH:mm:ss").format(new Date()));

		for (int i = 0; i < row.size(); i++) {
			if (row.get(i) == null) {
				row.set(i, "");
			}
			line.append(row.get(i)).append(row.size() - 1 == i ? "" : ",");
		}

		return line.toString();
	}

	/**
	 * Appends the line to the day's file for its type, in the folder CsvRecorder writes to.
	 */
	private static void write(String line, LogType type) {
		try {
			// An exception from resolving the file or writing drops the line after printing the
			// stack trace.
			CsvRecorder.write(CsvRecorder.getFile(csvFileName(type)), line + "\n", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String csvFileName(LogType type) {
		// Example: sessionTag "s1" and type ACTIVITY give "<yyyyMMdd>-s1-ACT-<model>.csv", so each
		// calendar day starts a new file per type.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		return today + "-" + sessionTag + "-" + typeCode(type) + "-"
				+ Build.MODEL + ".csv";
	}

	/**
	 * TAG has no case of its own and falls to the default, sharing the "EVE" file with EVENT.
	 */
	public static String typeCode(LogType type) {
		switch (type) {
		case ACCELEROMETER:
			return "ACL";
		case ACTIVITY:
			return "ACT";
		case EVENT:
			return "EVE";
		case GYROSCOPE:
			return "GYR";
		case LOCATION:
			return "LOC";
		case SEARCH:
			return "SE";
		case HOPS_STOPS:
			return "SE_L";
		case PROXIMITY:
			return "SE_P";
		case EXCEPTION:
			return "ERR";
		case STMP:
			return "STMP";
		case INTERFACE:
			return "INT";
		default:
			return "EVE";
		}
	}

	public static enum LogType {
		LOCATION, ACTIVITY, EVENT, TAG, ACCELEROMETER, GYROSCOPE, EXCEPTION, SEARCH, HOPS_STOPS, PROXIMITY, INTERFACE, STMP
	}

	public static void logHopStop(Location loc, double settingsTime,
			double stopTime, boolean hop, String hopsStopsGPSString) {
		// The trailing comma inside the array initializer is legal Java and adds no element, so
		// the row ends with the GPS string.
		write(buildLine(new String[] { null, null,
				String.valueOf(loc.getLatitude()),
				String.valueOf(loc.getLongitude()),
				String.valueOf(loc.getSpeed()),
				String.valueOf(loc.getAccuracy()),
				String.valueOf(loc.getBearing()),
				String.valueOf(settingsTime), String.valueOf(stopTime),
				hop ? "HOP" : "STOP", hopsStopsGPSString, }), LogType.HOPS_STOPS);
	}

	public static void logProximity(String strength, String address) {
		write(buildLine(new String[] { null, null, strength, address }),
				LogType.PROXIMITY);
	}

	public static void logProximityNote(String note) {
		// This line uses ", " (comma and space) as the separator, not buildLine's bare comma, and
		// a null note appears as the text "null".
		write(String.valueOf(new Date().getTime()) + ", "
				+ new SimpleDateFormat("HH:mm:ss").format(new Date()) + ", "
				+ note, LogType.PROXIMITY);
	}

	public static void logInterface(String message1, String message2) {
		write(String.valueOf(new Date().getTime()) + ", "
				+ new SimpleDateFormat("HH:mm:ss").format(new Date()) + ", "
				+ message1 + ", " + message2, LogType.INTERFACE);
	}



	public static void logStmp(String message) {
		write(String.valueOf(new Date().getTime()) + ", "
				+ new SimpleDateFormat("HH:mm:ss").format(new Date()) + ", "
				+ message, LogType.STMP);
	}
}
