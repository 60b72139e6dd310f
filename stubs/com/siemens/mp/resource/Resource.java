package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

/** Stand-in for the phone maker's resource API: this phone has no centre-key icons. */
public class Resource {
    public static Image getCenterKeyIcon(int index) {
        return null;
    }
}
