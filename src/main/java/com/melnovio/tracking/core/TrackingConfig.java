package com.melnovio.tracking.core;

// Settings of the SDK. The host app sets them before it creates a TrackingEngine.

public class TrackingConfig {

  // The event domains, tried in order, each ending with "/". urls[1] also takes the SDK error
  // reports. The real domains are not known here: these are placeholders.
  public static String[] urls = { "https://tracking1.example/", "https://tracking2.example/" };

  // The host app's token, sent with every event
  public static String authToken = "";

  // Optional URL the app was opened with, sent with app start events
  public static String openUrl;

  // Switched on by a referrer with "debugMode=1"; events then carry debugMode=1
  public static boolean debugMode = false;

}
