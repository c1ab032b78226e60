/*
 * Shows a host app's order of calls: deliver the install referrer broadcast, build the engine,
 * track an app start and a purchase, then poll the persisted queue until it is empty or 30 seconds
 * pass. Its two static helpers set up every test too: prepareDevice gives Robolectric's device
 * what the SDK reads, and trust makes HTTPS accept the local server's certificate.
 */
package com.melnovio.tracking.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.melnovio.tracking.core.TrackingConfig;
import com.melnovio.tracking.core.TrackingEngine;
import com.melnovio.tracking.core.util.TrackingUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TrackingServer;

/**
 * A host app of the SDK, run by Robolectric against the stand-in server: bash stubs/run-example.sh
 * It is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

  @Test
  public void run() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    prepareDevice(app);
    // trust reads the keystore, so a server must have created it before this runs.
    trust(new File("target/stub.p12"));
    // This run starts no server, so a TrackingServer must already be listening on port 8443.
    TrackingConfig.urls = new String[] { "https://localhost:8443/", "https://localhost:8443/" };
    TrackingConfig.authToken = "example-token";

    // Android hands the Play Store's referrer to the SDK's receiver
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source=example&utm_campaign=winter"));
    shadowOf(Looper.getMainLooper()).idle();

    final TrackingEngine engine = new TrackingEngine(app);
    engine.trackAppStart();
    engine.trackCustomEvent("purchase", 3, "basket");

    final TrackingUtility utility = new TrackingUtility(app);
    final long deadline = System.nanoTime() + 30000000000L;
    // Stops when the queue is empty or at the deadline. Whatever is left is printed, and the test
    // does not fail.
    while (!utility.getPrefList("TMPersistedURLS").isEmpty() && System.nanoTime() < deadline) {
      Thread.sleep(100);
    }
    System.out.println("Left in the queue: " + utility.getPrefList("TMPersistedURLS"));
  }

  /** What a phone has and Robolectric's device lacks: the permission, an Android ID and an apk. */
  public static void prepareDevice(final Application app) throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    // The tests expect exactly this androidID in the event.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    final File apk = new File(app.getFilesDir(), "base.apk");
    try (FileOutputStream out = new FileOutputStream(apk)) {
      // The event's appSize reads this file's size, 1234 bytes.
      out.write(new byte[1234]);
    }
    final PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    // Pointing publicSourceDir at the file gives the SDK an apk to measure.
    info.applicationInfo.publicSourceDir = apk.getPath();
  }

  /** Trusts the stand-in's self-signed certificate. */
  public static void trust(final File keystore) throws Exception {
    final KeyStore stub = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      stub.load(in, TrackingServer.PASSWORD.toCharArray());
    }
    final KeyStore trusted = KeyStore.getInstance("PKCS12");
    // An empty store that trusts only the certificate stored under alias localhost, the alias
    // keytool was given.
    trusted.load(null, null);
    trusted.setCertificateEntry("stub", stub.getCertificate("localhost"));
    final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    final SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trust.getTrustManagers(), null);
    // Replaces both the JVM's default context and HttpsURLConnection's default factory for the
    // whole process, so later HTTPS connections trust only this certificate.
    SSLContext.setDefault(context);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }

}
