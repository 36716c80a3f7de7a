/*
 * Holds the name string of the app's REMOTE_API permission as a constant.
 */
package com.pelrinix.vpn;

public final class Manifest {
  public static final class permission {
    public static final String REMOTE_API="com.pelrinix.vpn.REMOTE_API";
  }
}
