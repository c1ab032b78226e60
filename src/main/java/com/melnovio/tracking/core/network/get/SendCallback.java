/*
 * Lets an EventSender hand back each run's result code and the URL it used.
 */
package com.melnovio.tracking.core.network.get;

/**
 * Receives the result code of one EventSender run: 0 confirmed, 100 not confirmed, 200 no host
 * reachable, 1000 version not supported.
 */
public interface SendCallback {

	void onSendResult(EventSender sender, String url, int errorCode);

}
