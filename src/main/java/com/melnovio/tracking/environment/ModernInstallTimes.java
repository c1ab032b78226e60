/*
 * Reads the first-install and last-update times, in epoch milliseconds, from the PackageInfo of
 * the context's own package. A missing package throws NameNotFoundException to the caller, unlike
 * AppInfoProvider, which gives null.
 */
package com.melnovio.tracking.environment;

import android.content.Context;
import android.content.pm.PackageManager;

// PackageInfo install and update times, API 9 and up

class ModernInstallTimes {

  public static long getFirstInstallTime(final Context aContext) throws PackageManager.NameNotFoundException {
    return aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).firstInstallTime;
  }

  public static long getLastUpdateTime(final Context aContext) throws PackageManager.NameNotFoundException {
    return aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).lastUpdateTime;
  }

}
