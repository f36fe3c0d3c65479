/*
 * Holds the app's push-messaging permission name as a constant for code that checks or declares
 * it.
 */
package com.garvavex.velkro;

public final class Manifest {
  public static final class permission {
    /**
     * The name of the permission that will gate access to the push network channel.
     */
    public static final String C2D_MESSAGE="com.garvavex.velkro.permission.C2D_MESSAGE";
  }
}
