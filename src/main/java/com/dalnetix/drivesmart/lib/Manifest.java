/*
 * Groups three permission name strings as constants in the nested permission class, referenced as
 * Manifest.permission.
 */
package com.dalnetix.drivesmart.lib;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "com.dalnetix.drivesmart.permission.MAPS_RECEIVE";
    public static final String A4S_SEND = "com.dalnetix.drivesmart.lib.permission.A4S_SEND";
    public static final String C2D_MESSAGE = "com.dalnetix.drivesmart.gu.permission.C2D_MESSAGE";
  }
}
