/*
 * Reads device, screen and Wi-Fi facts through static getters that return a placeholder instead of
 * throwing: "0" for strings, 0 for sizes and "disabled" for Wi-Fi state. The serial number, Wi-Fi
 * state and MAC lookups are first gated by FeatureToggles, and the Wi-Fi ones also by the
 * ACCESS_WIFI_STATE permission. getWifiSsid differs: it throws TrackingException on a null context
 * and returns null when nothing is read.
 */
package com.melnovio.tracking.environment;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.melnovio.tracking.core.exceptions.TrackingException;
import com.melnovio.tracking.core.util.TrackingUtility;

import java.lang.reflect.Method;

// Device API Facade, controls Feature fallbacks

public class DeviceDetails {

  public static String getAndroidId(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    // Only the null context is replaced by "0"; a null from Settings is returned as is.
    return Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
  
  public static String getSerialNumber(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    String serialNumber = "0";
    if (FeatureToggles.isFeatureEnabled(FeatureToggles.DEVICE_IDS)) {
      try {
        // android.os.SystemProperties is reached by reflection; any failure, including a missing
        // class or method, is swallowed and leaves "0".
        final Class<?> c = Class.forName("android.os.SystemProperties");
        if (c != null) {
          final Method getMethod = c.getMethod("get", String.class);
          if (getMethod != null) {
            // get is static, so the receiver passed to invoke is ignored.
            final String sn = (String) getMethod.invoke(c, "ro.serialno");
            if (!TextUtils.isEmpty(sn)) {
              serialNumber = sn;
            }
          }
        }
      }
      catch (Exception ignore) {}
    }
    return serialNumber;
  }

  public static int getScreenWidth(final Context aContext) {
    if (aContext == null) {
      return 0;
    }
    return aContext.getResources().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight(final Context aContext) {
    if (aContext == null) {
      return 0;
    }
    return aContext.getResources().getDisplayMetrics().heightPixels;
  }

  public static String getScreenDensityBucket(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    final float density = aContext.getResources().getDisplayMetrics().density;
    // Exact float comparisons: only the four listed densities map to a bucket, so 3.0 or 1.33
    // returns "0".
    if (density == 0.75F) {
      return "ldpi";
    }
    if (density == 1.0F) {
      return "mdpi";
    }
    if (density == 1.5F) {
      return "hdpi";
    }
    if (density == 2.0F) {
      return "xhdpi";
    }
    return "0";
  }
  
  public static String getOsVersion() {
    return (Build.VERSION.RELEASE == null) ? "0" : Build.VERSION.RELEASE;
  }

  public static String getDeviceModel() {
    return (Build.MODEL == null) ? "0" : Build.MODEL;
  }
  
  public static String getWifiState(final Context aContext) {
    if (aContext == null) {
      return "disabled";
    }
    boolean enabled = false;
    if (FeatureToggles.isFeatureEnabled(FeatureToggles.WIFI_STATE)) {
      // Reports "enabled" only when the toggle is on, the permission is granted and the manager
      // says Wi-Fi is on.
      if (TrackingUtility.hasPermission(aContext, "android.permission.ACCESS_WIFI_STATE")) {
        final WifiManager manager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
          enabled = manager.isWifiEnabled();
        }
      }
    }
    return (enabled) ? "enabled" : "disabled";
  }
  
  public static String getWifiMacAddress(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    String macAddress = null;
    if (FeatureToggles.isFeatureEnabled(FeatureToggles.WIFI_STATE)) {
      if (TrackingUtility.hasPermission(aContext, "android.permission.ACCESS_WIFI_STATE")) {
        final WifiManager manager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
          try {
            final WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null) {
              // Any exception from the Wi-Fi service leaves macAddress null, which maps to "0"
              // just like an empty address.
              macAddress = wifiInfo.getMacAddress();
            }
          }
          catch (Exception ignore) {}
        }
      }
    }
    return (TextUtils.isEmpty(macAddress)) ? "0" : macAddress;
  }
  
  public static String getWifiSsid(final Context aContext) throws TrackingException {
    if (aContext == null) {
      throw new TrackingException("There must be a valid context provided.");
    }
    String ssid = null;
    
    final WifiManager manager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
    if (manager != null) {
      try {
        final WifiInfo wifiInfo = manager.getConnectionInfo();
        if (wifiInfo != null) {
          ssid = wifiInfo.getSSID();
          // "0x" is treated as no SSID.
          if ("0x".equals(ssid)) {
            ssid = null;
          }
          else {
            // Strips surrounding quotes, so "\"Home\"" becomes "Home". A null SSID makes
            // startsWith throw, and the catch leaves ssid null.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
              ssid = ssid.substring(1, ssid.length() - 1);
            }
          }
        }
      }
      catch (Exception ignore) {}
    }
    
    return ssid;
  }
}
