/*
 * Part of the analytics replacement: a tracker keeps the fields set on it and merges them into
 * each hit that it sends. A sent hit is logged under the tag "GAv3".
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker
{
	public static final String TAG = "GAv3";

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	Tracker( String trackingId )
	{
		fields.put( "&tid", trackingId );
	}

	public synchronized void set( String key, String value )
	{
		fields.put( key, value );
	}

	public synchronized void send( Map<String, String> params )
	{
		Map<String, String> hit = new LinkedHashMap<String, String>( fields );
		hit.putAll( params );
		Log.i( TAG, "hit " + hit );
	}
}
