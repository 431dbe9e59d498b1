// Replacement for the OpenVPN client module's shared app state (the module can't be had here).
package de.blinkt.openvpn.core;

public class App {
    /** 0 not connected, 1 connecting, 2 connected. */
    public static int connection_status = 0;
    public static String device_id;
    public static boolean isStart = false;
    public static boolean ShowDailyUsage = false;
}
