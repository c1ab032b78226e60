package com.melnovio.tracking.core.network.get;

import android.content.Context;

import com.melnovio.tracking.core.util.Logger;
import com.melnovio.tracking.core.util.TrackingUtility;

import java.util.Vector;

/**
 * Ordered list of pending event URLs, copied to preferences under "TMPersistedURLS" after every
 * change so it survives restarts. It holds at most MAX_EVENTS, and further events are dropped
 * rather than replacing older ones.
 */
public class EventQueue {

	private static final int MAX_EVENTS = 50;
	private Vector<String> events;

	@SuppressWarnings("unused")
	private Context context;
	private TrackingUtility utility;
	private RequestBuilder builder;

	public EventQueue(TrackingUtility utility, Context context) {
		this.utility = utility;
		this.context = context;
		this.builder = new RequestBuilder(utility, context);
		this.events = this.utility.getPrefList("TMPersistedURLS");
		
		//remove old sdk events
		for(String event : events){
			// A single stored event without this version marker discards the whole queue,
			// including events from the current version.
			if(!event.contains("SDKVersion=1.6.3")){
				clear();
				Logger.debug("Found old events, discarding them.");
				break;
			}
		}
	}

	/**
	 * Saves the referrer for a later app start
	 * @param referrerData
	 */
	public void saveReferrer(String referrerData) {
		// The key spelling must match the one read in trackAppStart.
		utility.setPref("TMStoredReferrrerData", referrerData);
		Logger.info("Saving broadcast data. Will be added to the next app start event");
	}

	/**
	 * Enteres a app start event to the queue
	 */
	public void trackAppStart() {
		synchronized (this) {
			String event = null;

			String storedReferrerData = utility.getPref("TMStoredReferrrerData");
			// Stored referrer data goes with the next app start only, so it is cleared once used.
			if (storedReferrerData != null && !storedReferrerData.equals("")) {
				Logger.info("Creating app start event with referral data.");
				event = builder.buildReferrerUrl(storedReferrerData);
				utility.setPref("TMStoredReferrrerData", "");
			} else {
				Logger.info("Creating app start event.");
				event = builder.buildAppStartUrl();
			}

			enqueue(event);
		}
	}

	/**
	 * Enteres a custom event to the queue
	 * @param action the action name
	 * @param value numerical value
	 * @param subAction the sub id of the action
	 */
	public void trackCustomEvent(String action, int value, String subAction) {
		synchronized (this) {
			enqueue(builder.buildCustomEventUrl(action, value, subAction));
			Logger.info("Creating custom event " + action + " with value " + value + " and sub id " + subAction);
		}
	}

	/**
	 * retrieves a specific Event
	 * @param position, the location in the Vector
	 */
	public String getEvent(int position) {
		// Returns null for positions past the end, for example 0 on an empty queue. A negative
		// position throws from elementAt.
		if (position < this.getSize()) {
			return this.events.elementAt(position);
		}
		return null;
	}

	/**
	 * Removes a single Event. 
	 */
	public void removeEvent(String eventUrl) {

		// Vector.remove drops only the first equal entry, so each duplicate URL needs its own
		// removal.
		if (this.events.contains(eventUrl)) {
			synchronized (this) {
				Logger.debug("Deleting event: " + eventUrl);
				this.events.remove(eventUrl);
				persist();
			}

		} else {
			Logger.debug("Event to delete not found.");
		}
	}

	/**
	 * retrieves the queue size
	 */
	public int getSize() {
		return this.events.size();
	}

	/**
	 * returns true if the queue has the possibe max size
	 */
	public boolean isFull() {
		// The check uses >= so a persisted list already longer than MAX_EVENTS also counts as
		// full.
		return this.events.size() >= MAX_EVENTS;
	}

	/**
	 * Removes all elements
	 */
	public void clear() {
		this.events.clear();
		persist();
	}

	/**
	 * adds an Event to the queue unless it is full
	 */
	private void enqueue(String eventURL) {
		// Locks are re-entrant, so entering here from the synchronized blocks in trackAppStart and
		// trackCustomEvent does not block.
		synchronized (this) {
			if (!isFull()) {
				this.events.add(eventURL);
				persist();
			} else {
				Logger.verbose("Discarding Event, queue has max " + MAX_EVENTS + " events and is full.");
			}
		}
	}

	/**
	 * persists the events
	 */
	private void persist() {
		Logger.info("Currently " + getSize() + " Events in the Queue");
		utility.setPrefList("TMPersistedURLS", this.events);
	}

}
