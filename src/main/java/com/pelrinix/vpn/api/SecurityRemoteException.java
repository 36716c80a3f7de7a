/*
 * A RemoteException subclass that adds no fields or behavior of its own.
 */
package com.pelrinix.vpn.api;

import android.os.RemoteException;

public class SecurityRemoteException extends RemoteException {

	private static final long serialVersionUID = 1L;

}
