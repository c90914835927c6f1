package com.velvono.VideoCall;

// Wrapper for environment-specific properties.
public final class BuildConfig {
  public final static boolean DEBUG = false;
  // Host of the call page (port 8082) and the call server (port 8083)
  public final static String SERVER = "127.0.0.1";
}
