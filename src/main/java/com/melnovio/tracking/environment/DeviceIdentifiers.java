package com.melnovio.tracking.environment;

import android.content.Context;

import com.melnovio.tracking.core.util.TrackingUtility;

// Caching facade for install times, install id and device info

public class DeviceIdentifiers {
  
  /**
   * -1 means not loaded yet. A lookup that itself returns -1 is retried on every call.
   */
  private static long firstInstallTime = -1;
  private static long lastUpdateTime = -1;
  private static long apkSize = -1;
  private static InstallId installIdCache;
  private static DeviceInfoProvider deviceCache; 
  
  /**
   * A null context returns 0 without caching, so a later call with a context still loads the
   * value.
   */
  public static long getFirstInstallTime(final Context aContext) { 
    if (aContext == null) {
      return 0;
    }
    if (firstInstallTime == -1) {
      firstInstallTime = InstallTimes.getInstallTime(aContext);
    }
    return firstInstallTime;
  }

  public static long getLastUpdateTime(final Context aContext) {
    if (aContext == null) {
      return 0;
    }
    if (lastUpdateTime == -1) {
      lastUpdateTime = InstallTimes.getUpdateTime(aContext);
    }
    return lastUpdateTime;
  }
  
  public static long getApkSize(final Context aContext) {
    if (aContext == null) {
      return 0;
    }
    if (apkSize == -1) {
      apkSize = InstallTimes.getApkSize(aContext);
    }
    return apkSize;
  }

  /**
   * getInstallId and getInstallIdStatus share one InstallId, built from whichever TrackingUtility
   * arrives first.
   */
  public static String getInstallId(final TrackingUtility aTrackingUtility) {
    if (installIdCache == null) {
      installIdCache = new InstallId(aTrackingUtility);
    }
    return installIdCache.getInstallId();
  }
  
  public static String getInstallIdStatus(final TrackingUtility aTrackingUtility) {
    if (installIdCache == null) {
      installIdCache = new InstallId(aTrackingUtility);
    }
    // Not a plain getter: rotation persists "old", so "new" is returned at most once.
    return installIdCache.rotateInstallIdStatus();
  }
  
  public static String getPrimaryDeviceInfo(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    if (deviceCache == null) {
      deviceCache = new DeviceInfoProvider(aContext);
    }
    // A null info is reported as the "0" placeholder.
    return ((deviceCache.getPrimaryInfo() != null) ? deviceCache.getPrimaryInfo() : "0");
  }
  
  public static String getSecondaryDeviceInfo(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    if (deviceCache == null) {
      deviceCache = new DeviceInfoProvider(aContext);
    }
    return ((deviceCache.getSecondaryInfo() != null) ? deviceCache.getSecondaryInfo() : "0");
  }

  public static String getTertiaryDeviceInfo(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    if (deviceCache == null) {
      deviceCache = new DeviceInfoProvider(aContext);
    }
    return ((deviceCache.getTertiaryInfo() != null) ? deviceCache.getTertiaryInfo() : "0");
  }

}
