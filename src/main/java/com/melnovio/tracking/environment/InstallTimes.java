package com.melnovio.tracking.environment;

import android.content.Context;

import com.melnovio.tracking.core.util.TrackingUtility;

// Facade to Android's first install / last update time information
// PackageInfo.firstInstallTime - API 9
// PackageInfo.lastUpdateTime - API 9
// Fall back to the earliest TimeStamp we can find in the App's lib folder, or the apk file date.

public class InstallTimes {

  /**
   * From API 9 the PackageInfo time is used, with any exception falling back to the earliest lib
   * folder timestamp. Below 9 only the folder is read.
   */
  public static long getInstallTime(final Context aContext) {
    if (aContext == null) {
      return 0;
    }
    // Android 2.3 has FirstInstallTime on PackageInfo. Fall back on any exception
    if (TrackingUtility.isSdkAtLeast(9)) {
      long millis = 0;
      try {
        millis = ModernInstallTimes.getFirstInstallTime(aContext);
      }
      catch (Exception e) {
        millis = AppFileInfo.getLibFolderDate(aContext);
      }
      return millis;
    }
    else { // Fall back onto lib directory
      return AppFileInfo.getLibFolderDate(aContext);
    }
  }

  /**
   * The update time falls back to the apk file's modified date, not the lib folder.
   */
  public static long getUpdateTime(final Context aContext) {
    if (aContext == null) {
      return 0;
    }
    // Android 2.3 has LastUpdateTime on PackageInfo. Fall back on any exception
    if (TrackingUtility.isSdkAtLeast(9)) { // Android 2.3
      long millis = 0;
      try {
        millis = ModernInstallTimes.getLastUpdateTime(aContext);
      }
      catch (Exception e) {
        millis = AppFileInfo.getApkFileDate(aContext);
      }
      return millis;
    }
    else {
      return AppFileInfo.getApkFileDate(aContext);
    }
  }

  /**
   * 0 when the apk path is not a regular file.
   */
  public static long getApkSize(final Context aContext) {
    if (aContext == null) {
      return 0;
    }
    return AppFileInfo.getApkFileLength(aContext);
  }
  
}
