/*
 * Wraps the app-private "global" SharedPreferences and a few clock, permission and
 * platform-version helpers that the other tracking classes share. The SDK on/off flag is persisted
 * as the presence of the "TMSDKActive" key: disableSdk writes it, and each later instance reads it
 * in the constructor and starts inactive. List preferences are stored as one space-joined string
 * and split back on read.
 */
package com.melnovio.tracking.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;
import java.util.Vector;

//General Utility class. Time-stamps, storing keys and values, etc.
//Anything we don't want to clutter the TrackingEngine with.

public class TrackingUtility {
  // Current Context
  private final Context appContext;

  // SharedPreferences, persistent storage, cookies
  private final SharedPreferences prefs;

  // Is the SDK running? Disabled once the "TMSDKActive" preference has been stored
  private boolean sdkActive = true;

  public TrackingUtility(final Context aContext) {
    // Don't memory leak Activity or Service context by using the Application Context
    appContext = aContext.getApplicationContext();
    // Every instance over the same context opens the same "global" file, so values written through
    // one instance are visible to code using another.
    prefs = appContext.getSharedPreferences("global", Context.MODE_PRIVATE);
    // Only the key's presence counts, not its stored value; disableSdk stores "1".
    if (hasPref("TMSDKActive")) {
      sdkActive = false;
    }
    else {
      sdkActive = true;
    }
  }

  public final long currentTimeNanos() {
    // Precision stays at milliseconds: 1500 ms becomes 1,500,000,000 ns.
    return System.currentTimeMillis() * 1000000L;
  }

  public final long getTimezoneOffsetSeconds() {
    final Calendar calendar = Calendar.getInstance();
    // ZONE_OFFSET is the raw zone offset in milliseconds and excludes any daylight-saving shift,
    // so 3,600,000 ms gives 3600.
    return (calendar.get(Calendar.ZONE_OFFSET) / 1000);
  }

  public final String getUtcOffsetLabel() {
    String UTCOffsetLabel = "UTC";
    // The long division truncates before Math.round sees it, so 19800 s (5.5 h) gives 5 and -12600
    // s gives -3.
    final long UTCOffsetHours = Math.round(getTimezoneOffsetSeconds() / 3600L);
    // Negative hours already carry their minus sign, so only the others get "+": 0 gives "UTC+0"
    // and -5 gives "UTC-5".
    return (UTCOffsetHours < 0) ? UTCOffsetLabel + UTCOffsetHours : UTCOffsetLabel + "+" + UTCOffsetHours;
  }

  // SharedPreferences (Persistent preference storage) ///////////////////////////////////////////////////////

  public boolean hasPref(final String aKey) {
    return prefs.contains(aKey);
  }
  
  public void setPref(final String aKey, final String aValue) {
    // commit writes synchronously, so the value is on disk before this method returns.
    prefs
    .edit()
    .putString(aKey, aValue)
    .commit();
  }
  
  public String getPref(final String aKey) {
    return prefs.getString(aKey, null);
  }
  
  public void setPrefList(final String aKey, final Vector<String> aVector) {
    if (aVector.size() > 0) {
      final StringBuilder builder = new StringBuilder();
      // Stops one short of the end so no trailing space is written: ["a","b","c"] becomes "a b c".
      // Elements containing spaces would come back split apart from getPrefList.
      for (int i = 0; i < aVector.size() - 1; i++) {
        builder.append(aVector.elementAt(i)).append(" ");
      }
      builder.append(aVector.lastElement());
      setPref(aKey, builder.toString());
    }
    else {
      // An empty vector is stored as "", which getPrefList maps back to an empty vector.
      setPref(aKey, "");
    }
  }
  
  public Vector<String> getPrefList(final String aKey) {
    final String fromDisk = getPref(aKey);
    if ((fromDisk != null) && (!fromDisk.equals(""))) {
      // Consecutive spaces would yield empty elements, while trailing empty strings are dropped by
      // split.
      final String[] arr = fromDisk.split(" ");
      final Vector<String> result = new Vector<String>();
      for (String element : arr) {
        result.add(element);
      }
      return result;
    }
    else {
      return new Vector<String>();
    }
  }

  public static boolean hasPermission(final Context ctx, final String aPermission) {
    // Checks the IPC caller during a binder call, otherwise this process.
    final int check = ctx.checkCallingOrSelfPermission(aPermission);
    return (check == PackageManager.PERMISSION_GRANTED);
  }
  
  public void checkInternetPermission() {
    if (! TrackingUtility.hasPermission(appContext, "android.permission.INTERNET")) {
      Logger.error("Melnovio Tracking SDK needs android.permission.INTERNET to operate properly.");
      Logger.error("Please add the needed permission(s) to your AndroidManifest.xml");
    }
  }
  
  public int incrementPref(final String aKey) {
    int value = 1;
    if (hasPref(aKey)) {
      // A missing key yields 1 and a stored "4" yields 5. A non-numeric stored value makes
      // parseInt throw NumberFormatException.
      value = Integer.parseInt(getPref(aKey)) + 1;
    }
    setPref(aKey, String.valueOf(value));
    return value;
  }

  public void logEventMessage(final String aURL, final String anAppStartMessage, final String aCustomEventMessage) {
    // The two checks are independent, so a URL containing both markers logs both messages.
    if (aURL.contains("TMEvent=14")) {
      Logger.info(anAppStartMessage);
    }
    if (aURL.contains("TMEvent=15")) {
      Logger.info(aCustomEventMessage);
    }
  }
  
  public void disableSdk() {
    // Clears the flag in memory for this instance and persists it so later instances start
    // disabled.
    sdkActive = false;
    setPref("TMSDKActive", "1");
  }
  
  public boolean isSdkActive() {
    return sdkActive;
  }

  public static boolean isSdkAtLeast(final int aVersion) {
    return ((getSdkVersion() >= aVersion));
  }

  public static int getSdkVersion() {
    return Build.VERSION.SDK_INT;
  }
  
  public boolean hasAppScan() {
    return hasPref("TMDidAppScan");
  }
  
  public void markAppScan() {
    setPref("TMDidAppScan", "1");
  }

}
