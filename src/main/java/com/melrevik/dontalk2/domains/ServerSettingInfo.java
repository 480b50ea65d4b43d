/*
 * Public-field holder for a server time value kept as a string.
 */
package com.melrevik.dontalk2.domains;

public class ServerSettingInfo {
    public String time;
}
