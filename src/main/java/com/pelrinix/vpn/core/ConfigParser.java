/*
 * Turns an OpenVPN config into a VpnProfile in two calls. parseConfig reads the lines into fields,
 * and only then can convertProfile build the profile. remote and proto become profile fields;
 * every other directive and inline block is kept as raw text, and OpenVPNService writes it back
 * out.
 */
package com.pelrinix.vpn.core;

import com.pelrinix.vpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads an OpenVPN config: one directive a line, # and ; comments, inline <tag>...</tag> blocks.
 */
public class ConfigParser {
    private final ArrayList<String> directives = new ArrayList<>();
    private String[] remote;
    private String proto;

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String msg) {
            super(msg);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<")) {
                // A <ca> block ends at the first line that trims to </ca>, and the whole block,
                // tags included, is kept as one directive.
                String end = "</" + line.substring(1);
                StringBuilder block = new StringBuilder(line);
                String inner;
                do {
                    inner = br.readLine();
                    if (inner == null)
                        throw new ConfigParseError("Inline block " + line + " is never closed");
                    block.append('\n').append(inner);
                } while (!inner.trim().equals(end));
                directives.add(block.toString());
                continue;
            }
            String[] args = line.split("\\s+");
            // A later remote or proto line overwrites an earlier one, so only the last of each is
            // used.
            if (args[0].equals("remote"))
                remote = args;
            else if (args[0].equals("proto"))
                proto = args[1];
            else
                directives.add(line);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (remote == null)
            throw new ConfigParseError("No remote in the config");
        VpnProfile np = new VpnProfile();
        np.mServerName = remote[1];
        // remote host 443 gives port 443; a bare remote host falls back to 1194.
        np.mServerPort = remote.length > 2 ? remote[2] : "1194";
        // No proto line means UDP, as do udp4 and udp6; any other value, such as tcp-client, means
        // TCP.
        np.mUseUdp = proto == null || proto.startsWith("udp");
        np.mDirectives = directives;
        return np;
    }
}
