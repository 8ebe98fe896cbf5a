/*
 * Plain public-field holder for one battery sample: the charge level at the start and end of a
 * check interval, whether the device recharged within it, and capacity, health and technology
 * details.
 */
package io.predict;

public class BatteryStats {

    public float levelAtStart;

    public float levelAtEnd;

    public long levelCheckInterval;

    public int isRechargedInInterval;

    public double batteryCapacity;
    public String batteryHealth;
    public String batteryTechnology;

    public int traggaRunning;

    public BatteryStats() {}

    /**
     * Prints traggaRunning under the label isTraggaRunning; every other label matches its field.
     */
    @Override
    public String toString() {
        return "BatteryStats{" +
                "levelAtStart=" + levelAtStart +
                ", levelAtEnd=" + levelAtEnd +
                ", levelCheckInterval=" + levelCheckInterval +
                ", isRechargedInInterval=" + isRechargedInInterval +
                ", batteryCapacity=" + batteryCapacity +
                ", batteryHealth='" + batteryHealth + '\'' +
                ", batteryTechnology='" + batteryTechnology + '\'' +
                ", isTraggaRunning=" + traggaRunning +
                '}';
    }
}
