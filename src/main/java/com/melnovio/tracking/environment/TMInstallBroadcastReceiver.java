/*
 * Receives the install-referrer broadcast, filters its query-style "referrer" extra and passes the
 * rest to a new TrackingEngine; any failure is printed and reported asynchronously through
 * ErrorReporter.
 */
package com.melnovio.tracking.environment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnovio.tracking.core.TrackingConfig;
import com.melnovio.tracking.core.TrackingEngine;
import com.melnovio.tracking.core.network.get.ErrorReporter;
import com.melnovio.tracking.core.util.Logger;

// Melnovio Install BroadcastReceiver. Gets triggered by the Play Store to deliver install referrer information

public class TMInstallBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context aContext, final Intent aIntent) {
    try {
      // A missing extras bundle or referrer throws here and lands in the catch.
      final String data = aIntent.getExtras().getString("referrer");

      final StringBuilder result = new StringBuilder();
      final String[] dataParts = data.split("&");
      for (String parameter : dataParts) {
        final String[] parameterData = parameter.split("=");

        // Only pairs with exactly one "=" survive: "a=b&flag&c=d=e" keeps just "a=b".
        if (parameterData.length == 2) {
          // debugMode=1 switches on debug mode and is left out of the forwarded referrer.
          if (parameterData[0].equals("debugMode") && parameterData[1].equals("1")) {
            // Enable debug mode
            TrackingConfig.debugMode = true;
          }
          else {
            if (result.length() != 0) {
              result.append("&");
            }
            result.append(parameter);
          }
        }
      }
      
      Logger.info("Melnovio broadcast receiver got intent: " + aIntent.getAction());

      new TrackingEngine(aContext).trackReferrer(result.toString());
    }
    catch (Exception e) {
      e.printStackTrace();

      final ErrorReporter errorReporter = new ErrorReporter(aContext);
      errorReporter.setError(e, "TMInstallBroadcastReceiver.onReceive", "context-intent");
      errorReporter.sendAsync();
    }
  }

}
