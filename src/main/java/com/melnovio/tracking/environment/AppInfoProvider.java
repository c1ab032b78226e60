/*
 * Reads the host app's identity from the PackageManager. Only the application context taken at
 * construction is kept, so a passed activity is not held.
 */
package com.melnovio.tracking.environment;

import android.content.Context;
import android.content.pm.PackageManager;

// The host app's name, package and version. null where a value can't be read.

class AppInfoProvider {

  private final Context appContext;

  public AppInfoProvider(final Context aContext) {
    appContext = aContext.getApplicationContext();
  }

  // The app's label
  public String getAppName() {
    final PackageManager manager = appContext.getPackageManager();
    final CharSequence label = manager.getApplicationLabel(appContext.getApplicationInfo());
    return (label == null) ? null : label.toString();
  }

  // The app's package name
  public String getPackageName() {
    return appContext.getPackageName();
  }

  // The app's version name
  public String getAppVersion() {
    try {
      return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
    }
    catch (final PackageManager.NameNotFoundException e) {
      // A package the PackageManager can't find gives null instead of throwing to the caller.
      return null;
    }
  }

}
