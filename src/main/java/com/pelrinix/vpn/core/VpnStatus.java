/*
 * Keeps the latest VPN state name and message in static fields and pushes them to registered
 * listeners. All public entry points take the class lock. A newly added listener gets the current
 * state at once. updateStateString replaces both values and notifies each listener in the order
 * they were added. Each notification maps the state name to a string resource and a connection
 * level.
 */
package com.pelrinix.vpn.core;

import com.pelrinix.vpn.R;

import java.util.ArrayList;

/**
 * The VPN state as the daemon reports it, handed to every listener.
 */
public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logMessage, int resId, ConnectionStatus level);
    }

    /**
     * Shared for the life of the process; notifyListener runs only from inside the synchronized
     * methods, so reads of the list and of the two state fields happen under the same lock.
     */
    private static final ArrayList<StateListener> stateListeners = new ArrayList<>();
    private static String mLastState = "NOPROCESS";
    private static String mLastStateMsg = "";

    /**
     * The new listener gets the current state at once, so it needs no separate query; adding one
     * listener twice makes it receive every update twice.
     */
    public static synchronized void addStateListener(StateListener sl) {
        stateListeners.add(sl);
        notifyListener(sl);
    }

    public static synchronized void removeStateListener(StateListener sl) {
        stateListeners.remove(sl);
    }

    public static synchronized void updateStateString(String state, String msg) {
        mLastState = state;
        mLastStateMsg = msg;
        for (StateListener sl : stateListeners)
            notifyListener(sl);
    }

    private static void notifyListener(StateListener sl) {
        int resId = getLocalizedState(mLastState);
        // CONNECTED gives connected. DISCONNECTED gives not connected, and so does any name
        // getLocalizedState doesn't know, such as the initial NOPROCESS, which falls to
        // state_noprocess. Every other listed state counts as connecting.
        ConnectionStatus level = ConnectionStatus.LEVEL_CONNECTING;
        if (mLastState.equals("CONNECTED"))
            level = ConnectionStatus.LEVEL_CONNECTED;
        else if (mLastState.equals("DISCONNECTED") || resId == R.string.state_noprocess)
            level = ConnectionStatus.LEVEL_NOTCONNECTED;
        sl.updateState(mLastState, mLastStateMsg, resId, level);
    }

    private static int getLocalizedState(String state) {
        switch (state) {
            case "CONNECTING": return R.string.state_connecting;
            case "WAIT": return R.string.state_wait;
            case "AUTH": return R.string.state_auth;
            case "GET_CONFIG": return R.string.state_get_config;
            case "ASSIGN_IP": return R.string.state_assign_ip;
            case "ADD_ROUTES": return R.string.state_add_routes;
            case "CONNECTED": return R.string.state_connected;
            case "DISCONNECTED": return R.string.state_disconnected;
            case "RECONNECTING": return R.string.state_reconnecting;
            case "EXITING": return R.string.state_exiting;
            case "RESOLVE": return R.string.state_resolve;
            case "TCP_CONNECT": return R.string.state_tcp_connect;
            default: return R.string.state_noprocess;
        }
    }
}
