/*
 * Memoizes install times, apk size, install id and app info in static fields for the life of the
 * process, so each value is computed on the first call and reused afterwards. Numeric fields use
 * -1 as "not yet read"; the object caches use null and are built from the first context or
 * TrackingUtility passed in.
 */
package com.melnovio.tracking.environment;

import android.content.Context;

import com.melnovio.tracking.core.util.TrackingUtility;

// Caching facade for install times, install id and app info

public class DeviceIdentifiers {
  
  private static long firstInstallTime = -1;
  private static long lastUpdateTime = -1;
  private static long apkSize = -1;
  private static InstallId installIdCache;
  private static AppInfoProvider appInfoCache; 
  
  public static long getFirstInstallTime(final Context aContext) { 
    if (aContext == null) {
      // A null context returns 0 without filling the cache, so a later call with a context still
      // computes the value.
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

  public static String getInstallId(final TrackingUtility aTrackingUtility) {
    if (installIdCache == null) {
      // Both install-id methods share this one instance, so its status rotation is seen by every
      // caller.
      installIdCache = new InstallId(aTrackingUtility);
    }
    return installIdCache.getInstallId();
  }
  
  public static String getInstallIdStatus(final TrackingUtility aTrackingUtility) {
    if (installIdCache == null) {
      installIdCache = new InstallId(aTrackingUtility);
    }
    // Returns "new" at most once for a stored "new" status, then "old" on every later call.
    return installIdCache.rotateInstallIdStatus();
  }
  
  public static String getAppName(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    if (appInfoCache == null) {
      appInfoCache = new AppInfoProvider(aContext);
    }
    // A null field from the provider is reported as "0".
    return ((appInfoCache.getAppName() != null) ? appInfoCache.getAppName() : "0");
  }
  
  public static String getPackageName(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    if (appInfoCache == null) {
      appInfoCache = new AppInfoProvider(aContext);
    }
    return ((appInfoCache.getPackageName() != null) ? appInfoCache.getPackageName() : "0");
  }

  public static String getAppVersion(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    if (appInfoCache == null) {
      appInfoCache = new AppInfoProvider(aContext);
    }
    return ((appInfoCache.getAppVersion() != null) ? appInfoCache.getAppVersion() : "0");
  }

}
