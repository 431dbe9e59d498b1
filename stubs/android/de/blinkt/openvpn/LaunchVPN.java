// Replacement for the OpenVPN client module's launcher (the module can't be had here): it starts
// the VPN service with the profile whose UUID it is given, and closes.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        if (uuid != null && ProfileManager.get(this, uuid) != null) {
            // Starts the service directly, skipping the VPN permission request
            // (VpnService.prepare) that the library's LaunchVPN makes first.
            startService(new Intent(this, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_PROFILE_UUID, uuid));
        } else {
            VpnStatus.updateStateString("NOPROCESS", "No profile " + uuid, 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        finish();
    }
}
