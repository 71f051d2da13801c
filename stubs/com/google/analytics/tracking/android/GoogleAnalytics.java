/*
 * Replacement for the Google Analytics v3 library, its server left out: trackers build each hit
 * for real and log it under the tag "GAv3" instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics
{
	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private final Logger logger = new Logger();

	/**
	 * The context is ignored in this stub; the library keeps the application context.
	 */
	public static synchronized GoogleAnalytics getInstance( Context context )
	{
		if( instance == null )
			instance = new GoogleAnalytics();
		return instance;
	}

	public Logger getLogger()
	{
		return logger;
	}

	public synchronized Tracker getTracker( String trackingId )
	{
		Tracker tracker = trackers.get( trackingId );
		if( tracker == null )
		{
			tracker = new Tracker( trackingId );
			trackers.put( trackingId, tracker );
		}
		return tracker;
	}
}
