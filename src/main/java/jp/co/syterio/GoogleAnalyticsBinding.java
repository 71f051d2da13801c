/*
 * Sends Google Analytics screen views, events, campaign referrers and session markers to every
 * tracker added, each call fanning out over the same list. initialize must run first, because it
 * creates that list and the analytics instance that addTracker and the send methods use. The first
 * tracker also becomes the target of a crash reporter installed as the default uncaught-exception
 * handler.
 */
package jp.co.syterio;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Map;

public class GoogleAnalyticsBinding
{
	private static final String TAG = "Unity";
    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";

	/**
	 * Null until initialize runs; the send and session methods loop over it without a null check.
	 */
	private static ArrayList<Tracker> gaTracker = null;
	private static GoogleAnalytics service;
	private static boolean IsDebuggingLog = false;
	
	public static void setDebuggingLog( boolean mode )
	{
		IsDebuggingLog = mode;
	}

	/**
	 * Writes to logcat only while debugging is on.
	 */
	public static void Log( String text )
	{
		if( IsDebuggingLog == true )
			Log.i( TAG, text );
	}
	
	
	public static void initialize()
	{
		service = GoogleAnalytics.getInstance( UnityPlayer.currentActivity );
		gaTracker = new ArrayList<Tracker>();
		lastReferrerUri = null;
		// The SDK log level is fixed when initialize runs, so a later setDebuggingLog call changes
		// only this class's own Log output.
		if( IsDebuggingLog == false )
		{
			service.getLogger().setLogLevel(Logger.LogLevel.ERROR);
		}
		else
		{
			service.getLogger().setLogLevel(Logger.LogLevel.INFO);
		}
	}

	public static void addTracker( String trackerId )
	{
		Tracker tracker = service.getTracker( trackerId );
		gaTracker.add( tracker );
		
		// Only the first tracker gets the reporter, so the handler is installed once; the previous
		// default handler is passed to it.
		if( gaTracker.size() == 1 )
		{
			Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter( tracker,
					GAServiceManager.getInstance(),
					Thread.getDefaultUncaughtExceptionHandler(),
					UnityPlayer.currentActivity );

			Thread.setDefaultUncaughtExceptionHandler( myHandler );
		}
	}
	
	public static void sendScreenName( String name )
	{
		for( int i = 0; i < gaTracker.size(); i++ )
		{
			Tracker trac = gaTracker.get( i );
			// Setting "&cd" on the tracker keeps the screen name for the hits sent after it, such
			// as later events.
			trac.set( "&cd", name );
			trac.send(MapBuilder.createAppView().build());
		}
		Log( "Analytics:sendScreenName:" + name );
	}
	
	public static void sendEvent( String ui_action, String action, String label, long value )
	{
		// Null arguments are replaced with placeholder text before the event is built; value is
		// sent unchanged.
		if( ui_action == null )
		{
			ui_action = "ui_action";
		}
		if( action == null )
		{
			action = "action";
		}
		if( label == null )
		{
			label = "label";
		}

		for( int i = 0; i < gaTracker.size(); i++ )
		{
			Tracker trac = gaTracker.get( i );
			trac.send(MapBuilder.createEvent( ui_action, action, label, value ).build());
		}
		Log( "Analytics:sendEvent:" + ui_action + "|" + action + "|" + label + "|" + value );
	}
	
	/**
	 * Remembers the last URI sent; initialize clears it.
	 */
	private static Uri lastReferrerUri = null;

	public static void sendIntentReferrer()
	{
		Intent intent = UnityPlayer.currentActivity.getIntent();
		
		Uri uri = intent.getData();
		if( uri != null )
		{
			// This compares references, not contents: the same Uri object from an unchanged intent
			// is skipped, while an equal URI in a new object is sent again.
			if( lastReferrerUri != uri )
			{
				lastReferrerUri = uri;
				for( int i = 0; i < gaTracker.size(); i++ )
				{
					Tracker tracker = gaTracker.get( i );
					tracker.send( MapBuilder.createAppView()
							.setAll( getReferrerMapFromUri( uri ) ).build() );
				}
				Log( "Analytics:sendIntentReferrer:" + uri.toString() );
			}
		}
	}
	
	private static Map<String, String> getReferrerMapFromUri(Uri uri) {
		MapBuilder paramMap = new MapBuilder();

		// If no URI, return an empty Map.
		if (uri == null) {
			return paramMap.build();
		}

		// Source is the only required campaign field. No need to continue if
		// not present.
		if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {

			// MapBuilder.setCampaignParamsFromUrl parses Google Analytics
			// campaign ("UTM") parameters from a string URL into a Map that
			// can be set on a Tracker.
			paramMap.setCampaignParamsFromUrl(uri.toString());

			// If no source parameter, set authority to source and medium to
			// "referral".
		} else if (uri.getAuthority() != null) {
			paramMap.set("&cm", "referral");
			paramMap.set("&cs", uri.getAuthority());

		}
		return paramMap.build();
	}
	
	public static void sessionOpen()
	{
		for( int i = 0; i < gaTracker.size(); i++ )
		{
			Tracker trac = gaTracker.get( i );
			// Only the session flag is set here; it rides on the next hit each tracker sends, and
			// nothing is sent now.
			trac.set( "&sc", "start" );
		}
		Log( "Analytics:sessionOpen" );
	}
	
	public static void sessionClose()
	{
		for( int i = 0; i < gaTracker.size(); i++ )
		{
			Tracker trac = gaTracker.get( i );
			trac.set( "&sc", "end" );
		}
		Log( "Analytics:sessionClose" );
	}
}
