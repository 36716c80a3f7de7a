/*
 * Runs one openvpn process's management link on its own thread. The service writes getPort into
 * the config, then start(Process) begins run. run waits for the daemon to connect, turns state
 * reporting on, and answers the Auth login prompt from the profile. It then forwards each state
 * line to the service until the link closes. stopVPN can come from other threads and shares the
 * writer's lock.
 */
package com.pelrinix.vpn.core;

import com.pelrinix.vpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * OpenVPN's management interface: the daemon connects back to a 127.0.0.1 socket
 * (management-client), asks for the login and reports its states.
 */
public class OpenVpnManagementThread extends Thread {
    private final OpenVPNService mService;
    private final VpnProfile mProfile;
    /**
     * Port 0 takes a free port on loopback with a backlog of 1; it is opened when the object is
     * built, so the port is known before the config is written.
     */
    private final ServerSocket mServerSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    private Process mProcess;
    private PrintWriter mOut;

    OpenVpnManagementThread(OpenVPNService service, VpnProfile profile) throws IOException {
        mService = service;
        mProfile = profile;
    }

    int getPort() {
        return mServerSocket.getLocalPort();
    }

    void start(Process process) {
        mProcess = process;
        start();
    }

    @Override
    public void run() {
        try (Socket socket = mServerSocket.accept()) {
            // Closed after the first connection, so no second client can attach.
            mServerSocket.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            synchronized (this) {
                // Set under the lock that managementCommand also takes; commands issued before
                // this point are dropped.
                mOut = new PrintWriter(socket.getOutputStream(), true);
            }
            managementCommand("state on");
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(">PASSWORD:Need 'Auth'")) {
                    managementCommand("username \"Auth\" " + quote(mProfile.mUsername));
                    managementCommand("password \"Auth\" " + quote(mProfile.mPassword));
                } else if (line.startsWith(">STATE:")) {
                    // >STATE:time,state,description,...
                    String[] parts = line.substring(7).split(",", 3);
                    mService.updateState(this, parts[1], parts.length > 2 ? parts[2] : "");
                }
            }
            mProcess.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        // Runs once the link ends or fails; updateState ignores it if a newer thread has taken
        // over.
        mService.updateState(this, "DISCONNECTED", "");
    }

    private static String quote(String s) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // escaped again.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private synchronized void managementCommand(String cmd) {
        if (mOut != null)
            mOut.println(cmd);
    }

    public void stopVPN() {
        managementCommand("signal SIGINT");
    }
}
