/*
 * Before each test, prepares the device, starts a server, trusts its certificate and resets the
 * SDK statics. After each test, stops the tracker's thread and the server. The protected helpers
 * poll for results because the SDK sends on its own HandlerThread, which is reached by reflection
 * through TrackingEngine.sharedTracker and its thread field.
 */
package com.melnovio.tracking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;

import com.melnovio.tracking.core.TrackingConfig;
import com.melnovio.tracking.core.TrackingEngine;
import com.melnovio.tracking.core.util.TrackingUtility;
import com.melnovio.tracking.environment.DeviceIdentifiers;
import com.melnovio.tracking.environment.FeatureToggles;
import com.melnovio.tracking.example.ExampleHostApp;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TrackingServer;

/**
 * A host app with the SDK pointed at a stand-in server on loopback. Robolectric keeps the SDK's
 * statics from test to test, so each test starts with a fresh tracker, install id and toggles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackingTestBase {

  /**
   * TrackingServer creates this file on first start and reuses it, so every server and every
   * trust() call share one certificate.
   */
  protected static final File KEYSTORE = new File("target/stub.p12");

  protected Application app;
  protected TrackingServer server;

  @Before
  public void startHost() throws Exception {
    app = RuntimeEnvironment.getApplication();
    ExampleHostApp.prepareDevice(app);
    // Port 0 lets the system choose a free port, which url() reads back.
    server = start(new TrackingServer(0, "test-token", KEYSTORE));
    // Must come after start: the server's constructor makes the keystore that trust reads.
    ExampleHostApp.trust(KEYSTORE);
    // Both entries are the same server, so event and error requests land in one record.
    TrackingConfig.urls = new String[] { url(server), url(server) };
    TrackingConfig.authToken = "test-token";
    TrackingConfig.debugMode = false;
    // Clearing the cached install id makes each test a new install, which JobsTest's
    // newInstall=new expects.
    setStatic(DeviceIdentifiers.class, "installIdCache", null);
    // Turns back on any feature an earlier test deactivated.
    for (String feature : new String[] { "deviceIdsEnabled", "carrierInfoEnabled", "wifiStateEnabled", "androidIdEnabled" }) {
      setStatic(FeatureToggles.class, feature, true);
    }
  }

  @After
  public void stopHost() throws Exception {
    // Only tests that built an engine have a tracker. Quitting its thread and clearing the field
    // lets the next test's engine create a fresh one.
    if (field(TrackingEngine.class, "sharedTracker").get(null) != null) {
      trackerThread().quit();
      setStatic(TrackingEngine.class, "sharedTracker", null);
    }
    server.close();
  }

  protected static TrackingServer start(final TrackingServer aServer) {
    final Thread thread = new Thread(aServer);
    thread.setDaemon(true);
    thread.start();
    return aServer;
  }

  protected static String url(final TrackingServer aServer) {
    return "https://localhost:" + aServer.getPort() + "/";
  }

  /** A loopback address where nothing listens. */
  protected static String unreachableUrl() throws Exception {
    // The socket is closed on return, so the port it was given has nothing listening.
    try (ServerSocket socket = new ServerSocket(0)) {
      return "https://localhost:" + socket.getLocalPort() + "/";
    }
  }

  protected List<String> queued() {
    return new TrackingUtility(app).getPrefList("TMPersistedURLS");
  }

  protected static void await(final Callable<Boolean> aCondition) throws Exception {
    // Twenty seconds, with the condition checked every 50 ms.
    final long deadline = System.nanoTime() + 20000000000L;
    while (!aCondition.call()) {
      if (System.nanoTime() > deadline) {
        fail("timed out");
      }
      Thread.sleep(50);
    }
  }

  protected void awaitRecorded(final int aCount) throws Exception {
    await(() -> server.recorded.size() >= aCount);
  }

  /** Waits until the tracker's thread has run what is due now. */
  protected static void idleTracker() throws Exception {
    // Runs the messages due on the tracker's looper at the current shadow clock time, so tests can
    // step delayed retries.
    shadowOf(trackerThread().getLooper()).idle();
  }

  private static HandlerThread trackerThread() throws Exception {
    final Object tracker = field(TrackingEngine.class, "sharedTracker").get(null);
    // Reads EventTracker's private field named thread. Renaming that field breaks every test that
    // uses the tracker thread.
    return (HandlerThread) field(tracker.getClass(), "thread").get(tracker);
  }

  protected static void setStatic(final Class<?> aClass, final String aName, final Object aValue) throws Exception {
    field(aClass, aName).set(null, aValue);
  }

  private static Field field(final Class<?> aClass, final String aName) throws Exception {
    final Field field = aClass.getDeclaredField(aName);
    field.setAccessible(true);
    return field;
  }

}
