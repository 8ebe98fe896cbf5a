/*
 * Three parking states, VACATED, SEARCHING and PARKED, in one enum.
 */
package io.predict;

public class ParkingStates
{
    public enum ParkingState
    {
        VACATED,
        SEARCHING,
        PARKED
    }
}
