package com.pelrinix.vpn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One OpenVPN connection: server, port, protocol and login, plus the other directives of the
 * config it was read from.
 */
public class VpnProfile implements Serializable {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp = true;
    // Directives and inline <tag> blocks of the imported config, as written there
    public ArrayList<String> mDirectives = new ArrayList<>();

    /**
     * Fixed at creation and serialized with the profile; ProfileManager names the profile's file
     * and list entry after it.
     */
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
