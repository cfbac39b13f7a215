package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device-control API, which no package registry serves. The
 * backlight is a device, so setting it does nothing here.
 */
public class DeviceControl {
    public static void setLights(int light, int brightness) {
    }
}
