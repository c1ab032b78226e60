/*
 * Holds one process-wide on/off flag per data category, all starting enabled. deactivateFeature
 * turns a flag off and nothing in this class turns it back on; isFeatureEnabled reads it. Both are
 * synchronized on the class, so a read never overlaps a switch.
 */
package com.melnovio.tracking.environment;

import com.melnovio.tracking.core.util.Logger;

// Feature toggles for the collected device data

public class FeatureToggles {

  public static final int DEVICE_IDS = 0;
  public static final int CARRIER_INFO = 1;
  public static final int WIFI_STATE = 2;
  public static final int ANDROID_ID = 3;
  
  private static boolean deviceIdsEnabled = true;
  private static boolean carrierInfoEnabled = true;
  private static boolean wifiStateEnabled = true;
  private static boolean androidIdEnabled = true;
  
  public synchronized static void deactivateFeature(final int aFeature) {
    switch (aFeature) {
      case DEVICE_IDS:
        Logger.info("Deactivating feature \"DEVICE_IDS\".");
        deviceIdsEnabled = false;
        break;
      case CARRIER_INFO:
        Logger.info("Deactivating feature \"CARRIER_INFO\".");
        carrierInfoEnabled = false;
        break;
      case WIFI_STATE:
        Logger.info("Deactivating feature \"WIFI_STATE\".");
        wifiStateEnabled = false;
        break;
      case ANDROID_ID:
        Logger.info("Deactivating feature \"ANDROID_ID\".");
        androidIdEnabled = false;
        break;
      // An unknown id changes nothing and only logs a warning.
      default:
        Logger.warn("Feature to deactivate not recognized. Ignoring.");
    }
  }
  
  public synchronized static boolean isFeatureEnabled(final int aFeature) {
    boolean ret = false;
    switch (aFeature) {
      case DEVICE_IDS:
        ret = deviceIdsEnabled;
        break;
      case CARRIER_INFO:
        ret = carrierInfoEnabled;
        break;
      case WIFI_STATE:
        ret = wifiStateEnabled;
        break;
      case ANDROID_ID:
        ret = androidIdEnabled;
        break;
      // An unknown id reports disabled.
      default:
        break;
    }
    return ret;
  }
  
}
