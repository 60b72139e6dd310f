package com.siemens.mp.game;

/** Stand-in for the phone maker's backlight API: there is no backlight here. */
public class Light {
    public static void setLightOn() {
    }
}
