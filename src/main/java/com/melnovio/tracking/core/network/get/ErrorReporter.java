/*
 * Builds a fixed query string from SDK, OS, device and app details, collects error fields in
 * setError, and sends both joined into one URL as an HTTP POST on a new thread. setError has to
 * run before sendAsync for its fields to be sent. errorParams is shared state: it grows with each
 * setError call and is emptied by post once the URL is built.
 */
package com.melnovio.tracking.core.network.get;

import android.content.Context;

import com.melnovio.tracking.core.TrackingConfig;
import com.melnovio.tracking.environment.DeviceDetails;
import com.melnovio.tracking.environment.DeviceIdentifiers;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ErrorReporter {

	private StringBuilder params;
	private StringBuilder errorParams;

	/**
	 * The base is the second entry of TrackingConfig.urls plus the trackSDKError path. If any
	 * lookup throws, the stack trace is printed and params keeps only the part appended before the
	 * failure.
	 */
	public ErrorReporter(Context ctx) {
		errorParams = new StringBuilder();
		params = new StringBuilder();
		try {
			params.append(TrackingConfig.urls[1]);
			params.append("trackSDKError/1.0/");
			params.append("?").append("SDKVersion").append("=").append(URLEncoder.encode("1.6.3"));
			params.append("&").append("OS").append("=").append(URLEncoder.encode("android"));
			params.append("&").append("OSVersion").append("=").append(URLEncoder.encode(DeviceDetails.getOsVersion()));
			params.append("&").append("deviceModel").append("=").append(URLEncoder.encode(DeviceDetails.getDeviceModel()));
			params.append("&").append("appName").append("=").append(URLEncoder.encode(DeviceIdentifiers.getAppName(ctx)));
			params.append("&").append("appVersion").append("=").append(URLEncoder.encode(DeviceIdentifiers.getAppVersion(ctx)));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendAsync() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				post();
			}
		}).start();
	}

	/**
	 * The message and the stack trace are added only when t and that part are non-null, while
	 * MethodName and MethodParameters are always appended.
	 */
	public void setError(Throwable t, String methodName, String params) {
		if (t != null) {
			t.printStackTrace();
			if (t.getMessage() != null) {
				errorParams.append("&").append("ErrorString").append("=").append(URLEncoder.encode(t.getMessage()));
			}

			if (t.getStackTrace() != null) {
				String stackTrace = formatStackTrace(t.getStackTrace());
				errorParams.append("&").append("StackTrace").append("=").append(URLEncoder.encode(stackTrace));
			}
		}

		errorParams.append("&").append("MethodName").append("=").append(URLEncoder.encode(methodName));
		errorParams.append("&").append("MethodParameters").append("=").append(URLEncoder.encode(params));
	}

	/**
	 * Each frame becomes class:line:method and a newline, for example "Foo:42:run\n"; setError
	 * then URL-encodes the whole text.
	 */
	private String formatStackTrace(StackTraceElement[] stackTraceElements) {
		StringBuilder stackTrace = new StringBuilder();
		for (StackTraceElement element : stackTraceElements) {
			stackTrace.append(element.getClassName()).append(":").append(element.getLineNumber()).append(":").append(element.getMethodName())
					.append("\n");
		}
		return stackTrace.toString();
	}

	@SuppressWarnings("deprecation")
	private void post() {
		try {

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(params.toString().concat(errorParams.toString()));

			// Clearing right after the URL string is built means the next report starts without
			// this error's fields, even if execute then fails.
			errorParams.delete(0, errorParams.length());
			client.execute(post);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
