/*
 * Compile-time flags: PRODUCTION is true, so DEBUG evaluates to false.
 */
package io.predict.debug;

public class DebugFlags {

    public static final boolean DEBUG = !DebugFlags.PRODUCTION;

    public static final boolean PRODUCTION = true;

}
