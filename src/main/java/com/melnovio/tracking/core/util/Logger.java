/*
 * Every level writes to android.util.Log under one tag. The debug flag is read on each call, so a
 * change to TrackingConfig.debugMode applies from the next line logged, while info, warn and error
 * ignore it.
 */
package com.melnovio.tracking.core.util;

import android.util.Log;

import com.melnovio.tracking.core.TrackingConfig;

// Logging with the SDK's tag. Debug and verbose lines print only in debug mode.

public class Logger {

  private static final String TAG = "MelnovioTracking";

  public static void debug(final String aMessage) {
    if (TrackingConfig.debugMode) {
      Log.d(TAG, aMessage);
    }
  }

  public static void verbose(final String aMessage) {
    if (TrackingConfig.debugMode) {
      Log.v(TAG, aMessage);
    }
  }

  public static void info(final String aMessage) {
    Log.i(TAG, aMessage);
  }

  public static void warn(final String aMessage) {
    Log.w(TAG, aMessage);
  }

  public static void error(final String aMessage) {
    Log.e(TAG, aMessage);
  }

}
