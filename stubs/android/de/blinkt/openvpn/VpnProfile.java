// Replacement for the OpenVPN client module's profile (the module can't be had here): what the
// config parser reads and what the app sets on it.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

/**
 * Holds only these settings; the library's profile carries many more.
 */
public class VpnProfile implements Serializable {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    /** With this set, the apps in mAllowedAppsVpn are kept out of the tunnel instead of in it. */
    public boolean mAllowedAppsVpnAreDisallowed = false;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
