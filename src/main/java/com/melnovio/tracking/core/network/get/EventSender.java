/*
 * Sends one queued event to the configured tracking hosts in turn and reports one result code to a
 * SendCallback. run tries the hosts of TrackingConfig.urls in order and stops at the first
 * response that validateResponse accepts. The code passed to onSendResult is 0 for a validated
 * send, 100 when a host answered with a body that was not accepted, and 200 when no host gave a
 * non-empty 200 response. The tracker re-posts the same instance to retry, so run can execute more
 * than once.
 */
package com.melnovio.tracking.core.network.get;

import com.melnovio.tracking.core.TrackingConfig;
import com.melnovio.tracking.core.util.Logger;
import com.melnovio.tracking.core.util.TrackingUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class EventSender implements Runnable {

	/**
	 * The event's query string as stored in the queue; the callback also uses it as the key to
	 * remove the event.
	 */
	private String url;
	private SendCallback delegate;
	private TrackingUtility utility;

	public EventSender(String url, SendCallback delegate, TrackingUtility utility) {
		this.url = url;
		this.delegate = delegate;
		this.utility = utility;
	}

	/**
	 * Builds the final URL from the domain and the event, adding the send time.
	 */
	private String buildUrl(String domain, String event) throws Exception {
		// The result is the domain, then the trackAppEvent/1.0/ path, then the event query, then
		// sendTime. Because a retry rebuilds it, each attempt carries a fresh sendTime.
		StringBuilder sb = new StringBuilder(domain).append("trackAppEvent/1.0/").append(event);
		sb.append("&").append("sendTime").append("=").append(utility.currentTimeNanos());
		return sb.toString();
	}

	/**
	 * Checks whether the response confirms that the event was tracked.
	 */
	private int validateResponse(String data) {
		// Both markers must appear; any other body, including null, gives 100.
		if (data != null && data.contains("siteLoadedSuccessfully") && data.contains("value=\"1\"")) {
			return 0;
		}
		return 100;
	}

	@Override
	public void run() {
		try {
			utility.logEventMessage(url, "Sending appstart event to Examplecorp System.", "Sending custom event to Examplecorp System.");
			// Stays 200 only if no host ever returned a non-empty body. Once a host answers
			// without validation it becomes 100, and later failing hosts do not reset it. For
			// example, if host 1 sends an unaccepted body and host 2 times out, the result is 100.
			int errorCode = 200;

			for (String domain : TrackingConfig.urls) {
				BufferedInputStream stream = null;
				HttpsURLConnection conn = null;
				try {
					String completeEvent = buildUrl(domain, url);
					Logger.debug("Trying URL: " + completeEvent);

					// Create connection
					URL destinationUrl = new URL(completeEvent);
					conn = (HttpsURLConnection) destinationUrl.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.connect();

					int response = conn.getResponseCode();
					if (response != HttpsURLConnection.HTTP_OK) {
						Logger.debug(String.format("got error code %d", response));
						// A non-200 status moves on to the next host and leaves errorCode
						// unchanged.
						continue;
					}

					stream = new BufferedInputStream(conn.getInputStream(), 2048);
					// read() waits for the body and gives -1 only at its end, so a slow body is read whole.
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] bytes = new byte[2048];
					for (int count = stream.read(bytes); count > 0; count = stream.read(bytes)) {
						body.write(bytes, 0, count);
					}
					if (body.size() == 0) {
						// no data received
						Logger.debug("No data available on Stream.");
						continue;
					}

					String data = body.toString("UTF-8");

					Logger.debug("TMConnection received data: " + data);
					int returnCode = validateResponse(data);

					if (returnCode == 0) {
						Logger.debug("Event sending validated.");
						errorCode = 0;
						break;
					} else if (returnCode == 1000) {
						Logger.error("Stopping SDK permanently. Version not supported anymore.");
						errorCode = 1000;
						break;
					}

					Logger.debug("Event sending not validated.");
					errorCode = 100;
				}
				catch (Exception e) {
					if(e.getMessage() != null) {
						Logger.debug("Requesting Event threw Exception: " + e.getMessage());
					}
					else {
						Logger.debug("Requesting Event threw Exception");
					}
				}
				finally {
					// Runs for every host, including the continue paths, so each connection is
					// released before the next host is tried.
					if (conn != null) {
						// Close the connection object and release resources
						conn.disconnect();
					}
					try {
						if (stream != null) {
							stream.close();
						}
					} catch (Exception ignore) {
					}
				}
			}

			// report the result to the delegate
			delegate.onSendResult(this, url, errorCode);
		}
		catch (Throwable t) {
		}
	}

}
