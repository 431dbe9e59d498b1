// Replacement for the OpenVPN client module's connection levels (the module can't be had here).
package de.blinkt.openvpn.core;

/**
 * Fewer levels than the library.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_VPNPAUSED,
    LEVEL_CONNECTING,
    LEVEL_NOTCONNECTED,
    UNKNOWN_LEVEL
}
