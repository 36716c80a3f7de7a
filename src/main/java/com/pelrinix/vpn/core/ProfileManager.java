/*
 * Keeps one shared map from UUID text to VpnProfile. It is loaded on the first getInstance call,
 * from the UUID set in the VPNList preferences and one .vp file per UUID. addProfile changes only
 * the map: saveProfile writes the file and saveProfileList writes the UUID set, and a new profile
 * needs both calls to be there after a restart. The same preferences hold the UUID of the last
 * connected profile.
 */
package com.pelrinix.vpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrinix.vpn.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The stored VPN profiles: each one a serialized file in the app's private storage, their UUIDs
 * listed in the "VPNList" preferences.
 */
public class ProfileManager {
    private static ProfileManager instance;

    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            // A file that fails to read is logged and skipped. That profile is left out of the
            // map, but its UUID stays in the stored set until the list is saved again.
            for (String uuid : getPreferences(context).getStringSet("vpnlist", new HashSet<String>())) {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                    instance.profiles.put(uuid, (VpnProfile) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    /** A copy: callers may remove profiles while they iterate it. */
    public Collection<VpnProfile> getProfiles() {
        return new ArrayList<>(profiles.values());
    }

    public VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    public void addProfile(VpnProfile profile) {
        // Keyed by UUID, so adding the same profile twice keeps one entry; nothing is written to
        // storage here.
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        saveProfileList(context);
        context.deleteFile(profile.getUUID() + ".vp");
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUID() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveProfileList(Context context) {
        // Stores a copy of the key set; apply writes it in the background.
        getPreferences(context).edit().putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        getPreferences(context).edit().putString("lastConnectedProfile", profile.getUUID().toString()).apply();
    }

    public static void setConnectedVpnProfileDisconnected(Context context) {
        getPreferences(context).edit().remove("lastConnectedProfile").apply();
    }
}
