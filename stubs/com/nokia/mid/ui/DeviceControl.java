/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The backlight is a
 * device's; the emulator has none, so setting it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Does nothing here, unlike the Nokia API, which sets the backlight level.
     */
    public static void setLights(int light, int level) {
    }
}
