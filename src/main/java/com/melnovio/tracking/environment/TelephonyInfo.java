/*
 * Reads telephony identifiers and carrier codes through static getters that return "0" for a null
 * context, a missing READ_PHONE_STATE permission, a missing service, an exception or an empty
 * value. Device id and SIM serial are also gated by the DEVICE_IDS toggle. The three carrier
 * getters and the SIM serial also require the SIM state to be READY.
 */
package com.melnovio.tracking.environment;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melnovio.tracking.core.util.TrackingUtility;

// Telephony API Facade, controls Feature fallbacks

public class TelephonyInfo {

  public static final String getDeviceId(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    String deviceId = null;
    // Disabling DEVICE_IDS skips the permission check and the service call entirely.
    if (FeatureToggles.isFeatureEnabled(FeatureToggles.DEVICE_IDS)) {
      if (TrackingUtility.hasPermission(aContext, "android.permission.READ_PHONE_STATE")) {
        final TelephonyManager manager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
          try {
            // Exceptions such as SecurityException are swallowed and leave deviceId null, which
            // maps to "0".
            deviceId = manager.getDeviceId();
          }
          catch (Exception ignore) {}
        }
      }
    }
    return (TextUtils.isEmpty(deviceId)) ? "0" : deviceId;
  }

  public static String getSimOperatorName(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    String carrier = null;
    if (TrackingUtility.hasPermission(aContext, "android.permission.READ_PHONE_STATE")) {
      final TelephonyManager manager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
        try {
          // Without a ready SIM, for example absent or locked, the name stays null and "0" is
          // returned.
          if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            carrier = manager.getSimOperatorName();
          }
        }
        catch (Exception ignore) {}
      }
    }
    return (TextUtils.isEmpty(carrier)) ? "0" : carrier;
  }
  
  public static String getSimOperator(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    String carrier = null;
    if (TrackingUtility.hasPermission(aContext, "android.permission.READ_PHONE_STATE")) {
      final TelephonyManager manager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
        try {
          if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // getSimOperator gives the SIM's mobile country and network code as one digit string.
            carrier = manager.getSimOperator();
          }
        }
        catch (Exception ignore) {}
      }
    }
    return (TextUtils.isEmpty(carrier)) ? "0" : carrier;
  }

  public static String getNetworkOperator(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    String carrier = null;
    if (TrackingUtility.hasPermission(aContext, "android.permission.READ_PHONE_STATE")) {
      final TelephonyManager manager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
        try {
          if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // The registered network's code is still read only when the SIM is ready, so a device
            // without a SIM yields "0".
            carrier = manager.getNetworkOperator();
          }
        }
        catch (Exception ignore) {}
      }
    }
    return (TextUtils.isEmpty(carrier)) ? "0" : carrier;
  }

  public static String getSimSerialNumber(final Context aContext) {
    if (aContext == null) {
      return "0";
    }
    String simSerialNumber = null;
    // Needs all three conditions: DEVICE_IDS enabled, permission granted and SIM ready.
    if (FeatureToggles.isFeatureEnabled(FeatureToggles.DEVICE_IDS)) {
      if (TrackingUtility.hasPermission(aContext, "android.permission.READ_PHONE_STATE")) {
        final TelephonyManager manager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
          try {
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
              simSerialNumber = manager.getSimSerialNumber();
            }
          }
          catch (Exception ignore) {}
        }
      }
    }
    return (TextUtils.isEmpty(simSerialNumber)) ? "0" : simSerialNumber;
  }

}
