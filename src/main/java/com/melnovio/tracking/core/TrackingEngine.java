/*
 * Passes the host app's calls to one EventTracker per process. The first engine built while
 * TrackingUtility reports the SDK active creates that tracker. An engine built while the SDK is
 * inactive keeps a null tracker and drops every call.
 */
package com.melnovio.tracking.core;

import android.content.Context;

import com.melnovio.tracking.core.network.get.EventTracker;
import com.melnovio.tracking.core.util.TrackingUtility;

// The host app's entry to the SDK. All engines of a process share one EventTracker, so a second
// engine does not send the queue twice.

public class TrackingEngine {

  private static EventTracker sharedTracker;

  // null while the SDK is disabled
  private EventTracker tracker;

  public TrackingEngine(final Context aContext) {
    final TrackingUtility utility = new TrackingUtility(aContext);
    if (utility.isSdkActive()) {
      // The class lock makes checking and creating sharedTracker one step, so engines built on two
      // threads can't each create a tracker.
      synchronized (TrackingEngine.class) {
        if (sharedTracker == null) {
          sharedTracker = new EventTracker(utility, aContext.getApplicationContext());
        }
        tracker = sharedTracker;
      }
    }
  }

  public void trackAppStart() {
    if (tracker != null) {
      tracker.trackAppStart();
    }
  }

  public void trackCustomEvent(final String aAction, final int aValue, final String aSubAction) {
    if (tracker != null) {
      tracker.trackCustomEvent(aAction, aValue, aSubAction);
    }
  }

  public void trackReferrer(final String aReferrerData) {
    if (tracker != null) {
      tracker.saveReferrer(aReferrerData);
    }
  }

}
