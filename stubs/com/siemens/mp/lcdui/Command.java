package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

/** Stand-in for the phone maker's command with an icon: a plain MIDP command, the icon unused. */
public class Command extends javax.microedition.lcdui.Command {
    public Command(String label, int commandType, int priority, Image icon) {
        super(label, commandType, priority);
    }
}
