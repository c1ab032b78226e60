/*
 * Checks the single rules the jobs rest on: queue cap and version purge, referrer parsing,
 * hashing, install id status, confirmation and retry timing. Most tests drive EventQueue, HashUtil
 * and InstallId directly. The retry tests step the engine's tracker with idleTracker and
 * Robolectric's shadow clock.
 */
package com.melnovio.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnovio.tracking.core.TrackingConfig;
import com.melnovio.tracking.core.TrackingEngine;
import com.melnovio.tracking.core.network.get.EventQueue;
import com.melnovio.tracking.core.util.HashUtil;
import com.melnovio.tracking.core.util.TrackingUtility;
import com.melnovio.tracking.environment.InstallId;

import java.time.Duration;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.TrackingServer;

/** The rules the jobs rest on. */
public class RulesTest extends TrackingTestBase {

  @Test
  public void queueHoldsFiftyAndDiscardsOlderVersions() throws Exception {
    final TrackingUtility utility = new TrackingUtility(app);
    final EventQueue queue = new EventQueue(utility, app);
    // 51 calls into a cap of 50: memory and preference both hold 50, and index 49 holds value 49,
    // so the fifty-first call is the one not kept.
    for (int i = 0; i < 51; i++) {
      queue.trackCustomEvent("action", i, "sub");
    }
    assertEquals(50, queue.getSize());
    assertEquals(50, queued().size());
    assertTrue(queue.getEvent(49).contains("customActionValue=49&"));

    final Vector<String> stored = new Vector<String>();
    // One stored event with a different SDKVersion makes a newly built queue drop the whole list,
    // the matching entry too.
    stored.add("?TMEvent=15&SDKVersion=1.6.3");
    stored.add("?TMEvent=15&SDKVersion=1.6.2");
    utility.setPrefList("TMPersistedURLS", stored);
    assertEquals(0, new EventQueue(utility, app).getSize());
    assertTrue(queued().isEmpty());
  }

  @Test
  public void referrerPairsWithoutValueAreDroppedAndExtraEqualsEncoded() {
    final EventQueue queue = new EventQueue(new TrackingUtility(app), app);
    // a=b=c splits at the first '=' and the rest is URL-encoded. k= has no value and is dropped.
    // The space becomes '+', as in form encoding.
    queue.saveReferrer("a=b=c&k=&m=n o");
    queue.trackAppStart();
    // Referrer pairs follow fbattribution, the last device parameter.
    assertTrue(queue.getEvent(0), queue.getEvent(0).endsWith("&fbattribution=0&a=b%3Dc&m=n+o"));
  }

  @Test
  public void hashesAreUpperHexAndMissingValuesStayZero() {
    // Hex digits are uppercase. Empty input, the input "0", and an empty or unknown algorithm name
    // all give "0", so a missing value and a failed hash look alike.
    assertEquals("900150983CD24FB0D6963F7D28E17F72", HashUtil.hashString("abc", "MD5"));
    assertEquals("0", HashUtil.hashString("", "MD5"));
    assertEquals("0", HashUtil.hashString("0", "SHA1"));
    assertEquals("0", HashUtil.hashString("abc", ""));
    assertEquals("0", HashUtil.hashString("abc", "NO-SUCH-DIGEST"));
  }

  @Test
  public void installIdIsNewOnceThenOld() {
    final TrackingUtility utility = new TrackingUtility(app);
    final InstallId first = new InstallId(utility);
    // The status reads new once, then old. Both the status and the id are kept through
    // TrackingUtility, so an InstallId built later reads old and has the same id.
    assertEquals("new", first.rotateInstallIdStatus());
    assertEquals("old", first.rotateInstallIdStatus());
    final InstallId afterRestart = new InstallId(utility);
    assertEquals("old", afterRestart.rotateInstallIdStatus());
    assertEquals(first.getInstallId(), afterRestart.getInstallId());
  }

  @Test
  public void eventStaysQueuedUnlessBothMarkersConfirmIt() throws Exception {
    // This server's token differs from the event's, so it answers value=0. The second server
    // records the request but replies without the siteLoadedSuccessfully marker.
    final TrackingServer otherToken = start(new TrackingServer(0, "other-token", KEYSTORE));
    final TrackingServer noMarker = start(new TrackingServer(0, "test-token", KEYSTORE) {
      @Override
      protected String answer(final String aMethod, final String aTarget) throws Exception {
        super.answer(aMethod, aTarget);
        return "<input value=\"1\"/>";
      }
    });
    // The event gets value=0 at the first domain and no marker at the second, and it stays queued
    // after both.
    TrackingConfig.urls = new String[] { url(otherToken), url(noMarker) };
    new TrackingEngine(app).trackAppStart();
    await(() -> noMarker.recorded.size() == 1);
    // Idling the tracker's looper lets the failed send finish before the queue is read.
    idleTracker();
    assertTrue(otherToken.recorded.get(0).startsWith("event value=0 "));
    assertEquals(1, queued().size());
    otherToken.close();
    noMarker.close();
  }

  @Test
  public void unreachableAndUnconfirmedEventsAreRetriedAfterFiveMinutes() throws Exception {
    // With only an unreachable domain, the first try fails and the next one waits five minutes on
    // the shadow clock.
    TrackingConfig.urls = new String[] { unreachableUrl() };
    final TrackingEngine engine = new TrackingEngine(app);
    engine.trackAppStart();
    idleTracker();
    final TrackingServer otherToken = start(new TrackingServer(0, "other-token", KEYSTORE));
    TrackingConfig.urls = new String[] { url(otherToken) };
    // Four minutes is too soon: nothing reaches the new server. The fifth minute brings the retry,
    // which the other-token server answers with value=0, so the event stays.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
    idleTracker();
    assertEquals(0, otherToken.recorded.size());
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    await(() -> otherToken.recorded.size() == 1);
    idleTracker();
    // A new event waits behind the head's pending retry
    engine.trackCustomEvent("later", 1, "event");
    idleTracker();
    // Still one request: the new event was not sent on its own.
    assertEquals(1, otherToken.recorded.size());

    TrackingConfig.urls = new String[] { url(server) };
    ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
    idleTracker();
    assertEquals(0, server.recorded.size());
    // Both events are still queued four minutes after the last failure.
    assertEquals(2, queued().size());
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    // Five minutes after that failure the head and the waiting event both go out and are
    // confirmed, app start first.
    await(() -> queued().isEmpty());
    assertEquals(2, server.recorded.size());
    assertTrue(server.recorded.get(0), server.recorded.get(0).contains("TMEvent=14&"));
    otherToken.close();
  }

  @Test
  public void fullQueueIsFlushedAtTheFiftiethFailureInARow() throws Exception {
    final TrackingUtility utility = new TrackingUtility(app);
    final Vector<String> stored = new Vector<String>();
    for (int i = 0; i < 50; i++) {
      stored.add("?TMEvent=15&customActionValue=" + i + "&SDKVersion=1.6.3");
    }
    utility.setPrefList("TMPersistedURLS", stored);
    // A full queue of 50 and 49 recorded failures: one more failed send drops the whole queue and
    // resets the counter to "0".
    utility.setPref("TMFailedUrlsInARow", "49");
    TrackingConfig.urls = new String[] { unreachableUrl() };

    // Building the engine alone starts sending the stored queue.
    final TrackingEngine engine = new TrackingEngine(app);
    await(() -> queued().isEmpty());
    assertEquals("0", utility.getPref("TMFailedUrlsInARow"));
    // Events after the flush are sent again
    TrackingConfig.urls = new String[] { url(server) };
    engine.trackCustomEvent("after", 1, "flush");
    awaitRecorded(1);
  }

}
