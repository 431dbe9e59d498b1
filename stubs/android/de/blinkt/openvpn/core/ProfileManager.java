// Replacement for the OpenVPN client module's profile store (the module can't be had here): it
// keeps the profiles in memory and in the app's files, and finds them by name and by UUID.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static final String PREFS = "VPNList";
    private static final String LIST = "vpnlist";
    private static final String CONNECTED = "lastConnectedProfile";
    private static ProfileManager instance;

    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String uuid : prefs(context).getStringSet(LIST, new HashSet<>())) {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                    instance.profiles.put(uuid, (VpnProfile) in.readObject());
                } catch (Exception e) {
                    Log.e("ProfileManager", "Profile " + uuid + " not loaded", e);
                }
            }
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    /** Forgets which profile the service last connected. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(CONNECTED).apply();
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(CONNECTED, profile.getUUID().toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(LIST, new HashSet<>(profiles.keySet())).apply();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUUID() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (Exception e) {
            Log.e("ProfileManager", "Profile " + profile.mName + " not saved", e);
        }
    }

    /** The profile of that name added last, or null. */
    public VpnProfile getProfileByName(String name) {
        VpnProfile found = null;
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.mName)) {
                found = profile;
            }
        }
        return found;
    }

    public void removeProfile(Context context, VpnProfile profile) {
        String uuid = profile.getUUID().toString();
        profiles.remove(uuid);
        context.deleteFile(uuid + ".vp");
        saveProfileList(context);
    }
}
