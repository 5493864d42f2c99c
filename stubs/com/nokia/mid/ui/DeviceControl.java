package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (served by no registry): the emulated phone has no
 * backlight, so this only keeps the level last asked for.
 */
public class DeviceControl {

    static int lightsLevel = -1;

    /**
     * Ignores num; Nokia's API sets the backlight.
     */
    public static void setLights(int num, int level) {
        lightsLevel = level;
    }
}
