/*
 * Owns the EventQueue and a background HandlerThread, posts an EventSender for the head of the
 * queue, and reacts to its result in onSendResult. trackAppStart and trackCustomEvent enqueue an
 * event and then call sendNext. A validated send removes the head and starts the next one, while a
 * failure re-posts the same sender after five minutes. Failures counted while the queue is full
 * are persisted, and the 50th one flushes the queue.
 */
package com.melnovio.tracking.core.network.get;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.melnovio.tracking.core.util.Logger;
import com.melnovio.tracking.core.util.TrackingUtility;

/**
 * Sends queued events one at a time on a background HandlerThread. The sending flag keeps sendNext
 * from posting a second sender while one is running or waiting to retry.
 */
public class EventTracker implements SendCallback {

	private EventQueue queue;
	private Handler handler;
	/**
	 * Counts failed results only while the queue is full; it is mirrored in the TMFailedUrlsInARow
	 * preference so it survives a restart.
	 */
	private int failedCount;
	private Context context;
	private TrackingUtility utility;
	private boolean sending;
	private HandlerThread thread;

	public EventTracker(TrackingUtility utility, Context context) {
		this.utility = utility;
		this.context = context;
		this.queue = new EventQueue(this.utility, this.context);
		
		// The stored count is restored only when the queue is still full at start; otherwise it is
		// reset. A missing or unparsable value also resets it to 0.
		if (this.queue.isFull()) {
			try{
				String storedCount = this.utility.getPref("TMFailedUrlsInARow");
				if(storedCount != null){
					this.failedCount = Integer.parseInt(storedCount);
				}
                else{
					setFailedCount(0);
                }
			}catch(NumberFormatException ignore){
				setFailedCount(0);
			}
			
		} else {
            setFailedCount(0);
		}

		this.sending = false;
		this.thread = new HandlerThread("TMHandlerThread");
		this.thread.setDaemon(true);
		this.thread.start();
		this.handler = new Handler(this.thread.getLooper());

		// Starts sending any events persisted from an earlier run.
		sendNext();
	}

	public void trackAppStart() {
		this.queue.trackAppStart();
		sendNext();
	}

	public void saveReferrer(String referrerData) {
		this.queue.saveReferrer(referrerData);
	}

	public void trackCustomEvent(String action, int value, String subAction) {
		this.queue.trackCustomEvent(action, value, subAction);
		sendNext();
	}

	private synchronized void sendNext() {
		if (!this.sending && this.queue.getSize() > 0) {
			this.sending = true;
			// Only the head, index 0, is sent; the queue keeps it until a validated result removes
			// it.
			this.handler.post(new EventSender(this.queue.getEvent(0), this, this.utility));
		}
	}
	
	private void setFailedCount(int count){
		this.failedCount = count;
		this.utility.setPref("TMFailedUrlsInARow", String.valueOf(failedCount));
	}

	/**
	 * The EventSender calls this on the handler thread, so it shares this object's lock with
	 * sendNext called from other threads.
	 */
	@Override
	public synchronized void onSendResult(EventSender sender, String url, int errorCode) {
		// A failed send keeps the flag set until its retry, so the head is not posted twice.
		this.sending = (errorCode != 0);

		switch (errorCode) {
		case 0:
			Logger.info("Done Sending");
			this.utility.logEventMessage(url, "Appstart event tracked successfully.", "Custom event tracked successfully.");
			queue.removeEvent(url);
			sendNext();
			break;
		case 100:
			this.utility.logEventMessage(url, "Appstart event not tracked will retry in 5 minutes.", "Custom event not tracked will retry in 5 minutes.");
			// Reusing the same sender means the retry resends the same event.
			this.handler.postDelayed(sender, 300000);
			break;
		case 200:
			Logger.warn("No host reachable at the moment. Maybe device offline? Will retry in 5 minutes.");
			this.handler.postDelayed(sender, 300000);
			break;
		// This is a permanent stop: the queue is emptied and the looper quit, so no pending retry
		// runs. Because the queue is now empty, the block below is skipped.
		case 1000:
			this.utility.disableSdk();
			this.queue.clear();
			this.failedCount = 0;
			this.handler = null;
			this.thread.getLooper().quit();
			break;
		default:
			this.handler.postDelayed(sender, 300000);
			break;
		}

		if (errorCode != 0 && this.queue.isFull()) {
			this.setFailedCount(this.failedCount + 1);
			
			// For example, with a full queue and a host that keeps failing, each five-minute retry
			// adds one, so after 50 counted failures the queue is flushed.
			// removeCallbacksAndMessages drops the pending retry, and clearing sending lets new
			// events be posted.
			if (this.failedCount == 50) {
				this.queue.clear();
				this.setFailedCount(0);
				this.handler.removeCallbacksAndMessages(null);
				this.sending = false;
				Logger.warn("Due to permanently failing attempts to send events flushing all events, giving up on them.");
			}
		}
	}

}
