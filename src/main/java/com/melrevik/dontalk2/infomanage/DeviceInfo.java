/*
 * A single global debug flag: public, mutable and set to true.
 */
package com.melrevik.dontalk2.infomanage;

public class DeviceInfo {
    public static boolean DEBUG = true;
}
