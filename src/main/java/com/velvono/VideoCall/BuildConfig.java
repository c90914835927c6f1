package com.velvono.VideoCall;

// Wrapper for environment-specific properties.
public final class BuildConfig {
  public final static boolean DEBUG = false;
}
