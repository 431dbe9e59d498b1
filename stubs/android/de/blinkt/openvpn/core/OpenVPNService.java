// Stand-in for the OpenVPN tunnel (a device that can't be had here): started with a profile it
// reports CONNECTING and, a second later, CONNECTED through VpnStatus, as a tunnel would; its
// binder's stopVPN ends it and reports NOPROCESS. No packet is carried.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

/**
 * Extends plain Service, not VpnService as the library's does, so no tunnel interface exists.
 */
public class OpenVPNService extends Service {
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    /** Set by the app when it stops the VPN; a connection under way then does not complete. */
    public static boolean abortConnectionVPN = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VpnProfile profile;

    private final Runnable connected = new Runnable() {
        @Override
        public void run() {
            if (!abortConnectionVPN) {
                ProfileManager.setConnectedVpnProfile(OpenVPNService.this, profile);
                VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.mServerName, 0,
                        ConnectionStatus.LEVEL_CONNECTED);
            }
        }
    };

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            handler.removeCallbacks(connected);
            VpnStatus.updateStateString("NOPROCESS", "Not running", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Gives this binder for any intent; the library's service does so only for its own start
        // action.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        abortConnectionVPN = false;
        handler.removeCallbacks(connected);
        VpnStatus.updateStateString("CONNECTING", "Connecting to " + profile.mServerName + ":" + profile.mServerPort,
                0, ConnectionStatus.LEVEL_CONNECTING);
        handler.postDelayed(connected, 1000);
        return START_NOT_STICKY;
    }
}
