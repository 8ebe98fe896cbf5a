/*
 * Serializable counters describing device usage, written out as one CSV line. csvHeader and
 * toCsvRow emit the same 15 columns in the same order, joined by the caller's separator with none
 * after the last. A field added to one must be added to the other at the same position.
 */
package io.predict;

import java.io.Serializable;

public class UsageStats implements Serializable {
    public long analysisTimeSec;
    public long userPresenceTime;
    public long wifiConnectedTime;

    public long screenOnCount;
    public long screenOffCount;
    public long userPresenceCount;
    public long appsInstalledOrUpdated;
    public long appsUninstalled;
    public long appsUpdated;

    public long powerConnectCount;
    public long powerDisconnectCount;
    public long dockChangesCount;

    public long internetUsageMb;
    public long mobileInternetUsage;

    public long configChangesCountOrientation;

    /**
     * Static, so a file can write the header line once before any rows.
     */
    public static String csvHeader(String separator) {
        StringBuilder sb = new StringBuilder();
        sb.append("analysis_time_sec").append(separator);
        sb.append("user_presence_time").append(separator);
        sb.append("wifi_connected_time").append(separator);

        sb.append("screen_on_count").append(separator);
        sb.append("screen_off_count").append(separator);
        sb.append("user_presence_count").append(separator);
        sb.append("apps_installed_or_updated").append(separator);
        sb.append("apps_un_installed").append(separator);
        sb.append("apps_updated").append(separator);
        sb.append("power_connect_count").append(separator);
        sb.append("power_disconnec_tcount").append(separator);
        sb.append("dock_changes_count").append(separator);
        sb.append("internet_usage_mb").append(separator);
        sb.append("mobile_internet_usage").append(separator);
        // The last column has no trailing separator, matching toCsvRow.
        sb.append("config_changes_count_orientation");

        return sb.toString();
    }

    /**
     * Row order matches csvHeader.
     */
    public String toCsvRow(String separator) {
        // Each value is appended as plain decimal text followed by the separator; with a comma,
        // for example, a row begins 120,45,30.
        StringBuilder sb = new StringBuilder();
        sb.append(analysisTimeSec).append(separator);
        sb.append(userPresenceTime).append(separator);
        sb.append(wifiConnectedTime).append(separator);

        sb.append(screenOnCount).append(separator);
        sb.append(screenOffCount).append(separator);
        sb.append(userPresenceCount).append(separator);
        sb.append(appsInstalledOrUpdated).append(separator);
        sb.append(appsUninstalled).append(separator);
        sb.append(appsUpdated).append(separator);
        sb.append(powerConnectCount).append(separator);
        sb.append(powerDisconnectCount).append(separator);
        sb.append(dockChangesCount).append(separator);
        sb.append(internetUsageMb).append(separator);
        sb.append(mobileInternetUsage).append(separator);

        // The final value is also written without a trailing separator, so header and row both
        // have 15 fields.
        sb.append(configChangesCountOrientation);

        return sb.toString();
    }
}
