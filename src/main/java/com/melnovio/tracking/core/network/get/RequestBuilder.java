package com.melnovio.tracking.core.network.get;

import android.content.Context;
import android.text.TextUtils;

import com.melnovio.tracking.core.TrackingConfig;
import com.melnovio.tracking.core.util.HashUtil;
import com.melnovio.tracking.core.util.TrackingUtility;
import com.melnovio.tracking.environment.CountryInfo;
import com.melnovio.tracking.environment.DeviceDetails;
import com.melnovio.tracking.environment.DeviceIdentifiers;
import com.melnovio.tracking.environment.FacebookAttribution;
import com.melnovio.tracking.environment.FeatureToggles;
import com.melnovio.tracking.environment.TelephonyInfo;

import java.net.URLEncoder;

/**
 * Builds event query strings that begin with "?" and are appended to a domain by EventSender.
 */
class RequestBuilder {

	private Context context;
	private TrackingUtility utility;

	public RequestBuilder(TrackingUtility utility, Context context) {
		this.utility = utility;
		this.context = context;
	}

	/**
	 * Builds app start event.
	 * @return A full url with params.
	 */
	public String buildAppStartUrl() {
		StringBuilder sb = buildBaseParams();
		return appendDeviceParams(sb);
	}

	/**
	 * Builds a custom event.
	 * @return A full url with params.
	 */
	public String buildCustomEventUrl(String action, int actionValue, String actionSubId) {
		// A null or empty action or sub id is replaced by a placeholder, so the parameter is
		// always sent.
		if (TextUtils.isEmpty(action)) {
			action = "No_Action_Key_Set";
		}
		if (TextUtils.isEmpty(actionSubId)) {
			actionSubId = "No_Action_Key_Set";
		}

		StringBuilder sb = new StringBuilder();
		// Custom events carry TMEvent=15, while app start events carry 14.
		appendParam(sb, "TMEvent", "15");
		appendParam(sb, "customAction", action);
		appendParam(sb, "customActionValue", actionValue);
		appendParam(sb, "customActionSubId", actionSubId);
		// The counter moves on for every built event, even one that a full queue later drops.
		appendParam(sb, "eventTypeCounter", utility.incrementPref("TMCustomActionCounter"));
		return appendDeviceParams(sb);
	}

	/**
	 * Builds a referrer event
	 * @param storedData the stored referrer data
	 * @return a full url with params
	 */
	public String buildReferrerUrl(String storedData) {
		StringBuilder sb = buildBaseParams();
		appendParam(sb, "fromMarket", "androidMarket");
		// Referrer pairs come after all device params, each starting with "&".
		return appendDeviceParams(sb) + encodeReferrer(storedData);
	}

	/**
	 * Builds the basic URL params of app start events.
	 */
	private StringBuilder buildBaseParams() {
		StringBuilder sb = new StringBuilder();

		// The builder is empty here, so this parameter gets the leading "?".
		appendParam(sb, "TMEvent", "14");
		appendParam(sb, "eventTypeCounter", utility.incrementPref("TMApploadActionCounter"));
		appendParam(sb, "newInstall", DeviceIdentifiers.getInstallIdStatus(utility));

		if(!TextUtils.isEmpty(TrackingConfig.openUrl)){
			appendParam(sb, "openURL", TrackingConfig.openUrl);
		}
		return sb;
	}

	/**
	 * Builds device params and adds them to the URL.
	 * @param sb the event url built so far.
	 * @return A full url with params.
	 */
	private String appendDeviceParams(StringBuilder sb) {
		this.utility.checkInternetPermission();
		
		// build generic params, always present
		appendParam(sb, "authToken", TrackingConfig.authToken);
		// EventQueue discards stored events that lack "SDKVersion=1.6.3", so this value and that
		// check must change together.
		appendParam(sb, "SDKVersion", "1.6.3");

		// begin of feature toggles that enable other params
		if (FeatureToggles.isFeatureEnabled(FeatureToggles.DEVICE_IDS) && TrackingUtility.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
			appendParam(sb, "MD5", HashUtil.hashString(TelephonyInfo.getDeviceId(context), "MD5"));
			appendParam(sb, "SHA1", HashUtil.hashString(TelephonyInfo.getDeviceId(context), "SHA1"));
			appendParam(sb, "serialMD5", HashUtil.hashString(DeviceDetails.getSerialNumber(context), "MD5"));
			appendParam(sb, "serialSHA1", HashUtil.hashString(DeviceDetails.getSerialNumber(context), "SHA1"));
			appendParam(sb, "simSerialMD5", HashUtil.hashString(TelephonyInfo.getSimSerialNumber(context), "MD5"));
		}

		if (FeatureToggles.isFeatureEnabled(FeatureToggles.WIFI_STATE) && TrackingUtility.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
			appendParam(sb, "wifiStatus", DeviceDetails.getWifiState(context));
			appendParam(sb, "MACPLAIN", DeviceDetails.getWifiMacAddress(context));
			appendParam(sb, "MACMD5", HashUtil.hashString(DeviceDetails.getWifiMacAddress(context), "MD5"));
			appendParam(sb, "MACSHA1", HashUtil.hashString(DeviceDetails.getWifiMacAddress(context), "SHA1"));
			String ssid = DeviceDetails.getWifiSsid(context);
			if (ssid != null) {
				String sha1hash = HashUtil.hashString(ssid, "SHA1");
				// Only the first 16 characters of the SHA-1 hash are sent; the "0" placeholder of an
				// empty name is sent as it is.
				sha1hash = sha1hash.substring(0, Math.min(16, sha1hash.length()));
				appendParam(sb, "wifiSSID", sha1hash);
			}
		}

		if (FeatureToggles.isFeatureEnabled(FeatureToggles.CARRIER_INFO) && TrackingUtility.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
			appendParam(sb, "simNetworkCode", TelephonyInfo.getSimOperator(context));
			appendParam(sb, "carrier", TelephonyInfo.getSimOperatorName(context));
			appendParam(sb, "mobileNetworkCode", TelephonyInfo.getNetworkOperator(context));
		}

		if (FeatureToggles.isFeatureEnabled(FeatureToggles.ANDROID_ID)) {
			appendParam(sb, "androidID", DeviceDetails.getAndroidId(context));
		}
		// end of feature toggles that enable other params
		
		// other params
		appendParam(sb, "installID", DeviceIdentifiers.getInstallId(utility));
		// This is the build time. EventSender adds a separate sendTime on each attempt, including
		// retries.
		appendParam(sb, "nanoTime", utility.currentTimeNanos());
		appendParam(sb, "country", CountryInfo.getCountryCode());
		appendParam(sb, "screenHeight", DeviceDetails.getScreenHeight(context));
		appendParam(sb, "screenWidth", DeviceDetails.getScreenWidth(context));
		appendParam(sb, "screenDensity", DeviceDetails.getScreenDensityBucket(context));
		appendParam(sb, "appName", DeviceIdentifiers.getAppName(context));
		appendParam(sb, "appVersion", DeviceIdentifiers.getAppVersion(context));
		appendParam(sb, "bundleIdentifier", DeviceIdentifiers.getPackageName(context));
		appendParam(sb, "deviceModel", DeviceDetails.getDeviceModel());
		appendParam(sb, "OS", "android");
		appendParam(sb, "OSVersion", DeviceDetails.getOsVersion());
		appendParam(sb, "timeZone", utility.getUtcOffsetLabel());
		appendParam(sb, "timeZoneOffset", utility.getTimezoneOffsetSeconds());
		appendParam(sb, "debugMode", TrackingConfig.debugMode ? "1" : "0");
		appendParam(sb, "APILevel", TrackingUtility.getSdkVersion());
		appendParam(sb, "installTime", DeviceIdentifiers.getFirstInstallTime(context));
		appendParam(sb, "updateTime", DeviceIdentifiers.getLastUpdateTime(context));
		appendParam(sb, "appSize", DeviceIdentifiers.getApkSize(context));
		appendParam(sb, "fbattribution", FacebookAttribution.getAttributionId(context));
		
		return sb.toString();
	}

	/**
	 * URL encode a param and append it to the url.
	 * @param sb The StringBuilder Object that contains the URL.
	 * @param key The param key.
	 * @param value The param value.
	 */
	private void appendParam(StringBuilder sb, String key, String value) {
		// A null builder is ignored without error.
		if (sb == null) {
			return;
		}

		// The first parameter opens the query with "?" and later ones join with "&". A null value
		// throws from URLEncoder.encode.
		if (sb.length() == 0) {
			sb.append("?").append(key).append("=").append(URLEncoder.encode(value));
		} else {
			sb.append("&").append(key).append("=").append(URLEncoder.encode(value));
		}
	}

	private void appendParam(StringBuilder sb, String key, int value) {
		appendParam(sb, key, String.valueOf(value));
	}

	private void appendParam(StringBuilder sb, String key, long value) {
		appendParam(sb, key, String.valueOf(value));
	}	

	/**
	 * Encodes the stored referrer data
	 * @return Encoded data.
	 */
	private String encodeReferrer(String data) {
		// Null or empty data adds nothing.
		if (TextUtils.isEmpty(data)) {
			return "";
		}
		StringBuilder referrerSb = new StringBuilder();

		String[] params = data.split("&");
		for (String s : params) {
			// Example: "a=b=c" splits into three parts and becomes "&a=b%3Dc", so the extra "="
			// stays inside the value.
			String[] pair = s.split("=");
			// Entries without a value are skipped; "k=" splits into a single part and is dropped.
			if (pair.length > 1) {
				for (int i = 0; i < pair.length; i++) {
					switch (i) {
					case 0:
						referrerSb.append("&").append(URLEncoder.encode(pair[i]));
						break;
					case 1:
						referrerSb.append("=").append(URLEncoder.encode(pair[i]));
						break;
					default:
						referrerSb.append(URLEncoder.encode("=" + pair[i]));
						break;
					}
					
				}
			}
		}

		return referrerSb.toString();
	}
}
