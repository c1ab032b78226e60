/*
 * Runs each SDK job end to end against the local TrackingServer and checks the request line it
 * records, so each assertion reads the exact query string the SDK built: parameter order, defaults
 * and what is left out. Sending happens on the tracker's own thread, so tests poll the server's
 * record or the persisted queue rather than expecting results when the call returns.
 */
package com.melnovio.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.melnovio.tracking.core.TrackingConfig;
import com.melnovio.tracking.core.TrackingEngine;
import com.melnovio.tracking.core.network.get.EventQueue;
import com.melnovio.tracking.core.util.TrackingUtility;
import com.melnovio.tracking.environment.FeatureToggles;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

/** One test a job, each started as a host app starts it. */
public class JobsTest extends TrackingTestBase {

  @Test
  public void appStartIsSentConfirmedAndRemoved() throws Exception {
    // The page arrives after the headers, as on a slow network
    server.bodyDelayMillis = 300;
    // The constructor and trackAppStart return before anything is sent, which is why awaitRecorded
    // polls.
    new TrackingEngine(app).trackAppStart();
    awaitRecorded(1);
    final String line = server.recorded.get(0);
    // value=1 shows the server's checks passed. A fresh install gives eventTypeCounter=1 and
    // newInstall=new, and the parameters come in this fixed order.
    assertTrue(line, line.startsWith("event value=1 /trackAppEvent/1.0/?TMEvent=14&eventTypeCounter=1&newInstall=new&authToken=test-token&SDKVersion=1.6.3&"));
    assertTrue(line, line.contains("&sendTime="));
    // The event leaves the persisted queue only after the page, held back 300 ms, has been read
    // and confirmed.
    await(() -> queued().isEmpty());
  }

  @Test
  public void customEventFillsEmptyKeysAndCountsOnItsOwn() throws Exception {
    final TrackingEngine engine = new TrackingEngine(app);
    engine.trackAppStart();
    // An empty action and a null sub action both go out as No_Action_Key_Set. eventTypeCounter is
    // 1 even after the app start, so custom events keep their own count.
    engine.trackCustomEvent("", 7, null);
    awaitRecorded(2);
    assertTrue(server.recorded.get(1), server.recorded.get(1).startsWith(
        "event value=1 /trackAppEvent/1.0/?TMEvent=15&customAction=No_Action_Key_Set&customActionValue=7&customActionSubId=No_Action_Key_Set&eventTypeCounter=1&"));
    await(() -> queued().isEmpty());
  }

  @Test
  public void referrerFromBroadcastGoesWithTheNextAppStartOnly() throws Exception {
    // Robolectric delivers the broadcast on the main looper, so idling it runs the receiver before
    // the engine exists.
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source=market&debugMode=1&odd=a=b&flag&utm_medium=cpc"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(TrackingConfig.debugMode);

    final TrackingEngine engine = new TrackingEngine(app);
    engine.trackAppStart();
    // Two app starts show the referrer is spent once: only the first carries fromMarket.
    engine.trackAppStart();
    awaitRecorded(2);
    final String first = server.recorded.get(0);
    assertTrue(first, first.contains("&fromMarket=androidMarket&"));
    assertTrue(first, first.contains("&debugMode=1&"));
    // Only utm_source and utm_medium reach the tail, in their order and just before sendTime,
    // whose varying value is copied from the line itself. odd=a=b and flag are not sent, though a
    // direct saveReferrer keeps a=b=c (see RulesTest).
    assertTrue(first, first.endsWith("&utm_source=market&utm_medium=cpc&sendTime=" + first.split("&sendTime=")[1]));
    assertFalse(first, first.contains("odd") || first.contains("flag"));
    assertFalse(server.recorded.get(1), server.recorded.get(1).contains("fromMarket"));
  }

  @Test
  public void failingReceiverReportsToSecondDomain() throws Exception {
    // Only urls[1] points at the server, so the report can arrive nowhere else.
    TrackingConfig.urls = new String[] { unreachableUrl(), url(server) };
    // A broadcast with no referrer extra makes the receiver fail, and the SDK posts that failure
    // as an error report.
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
    shadowOf(Looper.getMainLooper()).idle();
    awaitRecorded(1);
    final String line = server.recorded.get(0);
    // The report is a POST carrying the SDK version and OS first, then the error text and stack
    // trace, and it ends with the failing method and its parameter kinds.
    assertTrue(line, line.startsWith("error /trackSDKError/1.0/?SDKVersion=1.6.3&OS=android&"));
    assertTrue(line, line.contains("&ErrorString=") && line.contains("&StackTrace="));
    assertTrue(line, line.endsWith("&MethodName=TMInstallBroadcastReceiver.onReceive&MethodParameters=context-intent"));
  }

  @Test
  public void queueSurvivesRestartAndFallsBackToNextDomain() throws Exception {
    TrackingConfig.urls = new String[] { unreachableUrl(), url(server) };
    // The queue of an earlier run, with no tracker to send it
    new EventQueue(new TrackingUtility(app), app).trackCustomEvent("earlier", 1, "run");
    // The event sits in the TMPersistedURLS preference with nothing sending it, as a queue left by
    // an earlier process would.
    assertEquals(1, queued().size());

    // Only building the engine is needed: its tracker sends the stored queue with no new track
    // call, passing over the unreachable first domain to the second.
    new TrackingEngine(app);
    awaitRecorded(1);
    assertTrue(server.recorded.get(0).contains("customAction=earlier"));
    await(() -> queued().isEmpty());
  }

  @Test
  public void deactivatedFeaturesLeaveEvents() throws Exception {
    // Permissions are granted so that only the toggles, not missing permissions, can keep these
    // values out.
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
    FeatureToggles.deactivateFeature(FeatureToggles.DEVICE_IDS);
    FeatureToggles.deactivateFeature(FeatureToggles.CARRIER_INFO);
    FeatureToggles.deactivateFeature(FeatureToggles.WIFI_STATE);
    FeatureToggles.deactivateFeature(FeatureToggles.ANDROID_ID);
    // A number that names no feature is accepted without an exception.
    FeatureToggles.deactivateFeature(42);

    new TrackingEngine(app).trackAppStart();
    awaitRecorded(1);
    final String line = server.recorded.get(0);
    for (String param : new String[] { "MD5", "serialSHA1", "simSerialMD5", "wifiStatus", "MACPLAIN", "wifiSSID",
        "simNetworkCode", "carrier", "mobileNetworkCode", "androidID" }) {
      assertFalse(line, line.contains("&" + param + "="));
    }
    // installID is still sent whatever the toggles say.
    assertTrue(line, line.contains("&installID="));
  }

  @Test
  public void deviceDataIsSent() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
    final TrackingEngine engine = new TrackingEngine(app);
    engine.trackAppStart();
    awaitRecorded(1);
    final String line = server.recorded.get(0);
    // Hashes of values Robolectric's device lacks come out as "0". androidID goes plain, as
    // prepareDevice wrote it. appSize is the 1234-byte apk file. appName and bundleIdentifier both
    // read the package name here.
    for (String param : new String[] { "MD5=0", "SHA1=0", "serialMD5=", "serialSHA1=", "simSerialMD5=0", "wifiStatus=",
        "MACPLAIN=", "MACMD5=", "MACSHA1=", "wifiSSID=", "simNetworkCode=", "carrier=", "mobileNetworkCode=",
        "androidID=9774d56d682e549c", "installID=", "nanoTime=", "country=", "screenHeight=", "screenWidth=",
        "screenDensity=", "appName=" + app.getPackageName(), "appVersion=", "bundleIdentifier=" + app.getPackageName(),
        "deviceModel=", "OSVersion=", "timeZone=UTC", "timeZoneOffset=", "APILevel=35", "installTime=", "updateTime=",
        "appSize=1234", "fbattribution=0" }) {
      assertTrue(param + " in " + line, line.contains("&" + param));
    }

    // A network named "0" hashes to the placeholder; the event is still sent with it
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    final WifiInfo networkNamedZero = ShadowWifiInfo.newInstance();
    shadowOf(networkNamedZero).setSSID("0");
    shadowOf(wifi).setConnectionInfo(networkNamedZero);
    // The same engine sends a second app start that picks up the changed wifi connection.
    engine.trackAppStart();
    awaitRecorded(2);
    assertTrue(server.recorded.get(1), server.recorded.get(1).contains("&wifiSSID=0&"));
  }

}
