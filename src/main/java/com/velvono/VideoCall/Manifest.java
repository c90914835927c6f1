/*
 * Holds the permission name that guards this package's C2D push messages.
 */
package com.velvono.VideoCall;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.velvono.VideoCall.permission.C2D_MESSAGE";
  }
}
