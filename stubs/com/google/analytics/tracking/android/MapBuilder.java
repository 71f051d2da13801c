/*
 * Part of the analytics replacement: builds the parameters of a hit.
 */
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder
{
	private static final String[][] CAMPAIGN_PARAMS = { { "utm_source", "&cs" }, { "utm_medium", "&cm" },
			{ "utm_campaign", "&cn" }, { "utm_term", "&ck" }, { "utm_content", "&cc" } };

	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public static MapBuilder createAppView()
	{
		return new MapBuilder().set( "&t", "appview" );
	}

	public static MapBuilder createEvent( String category, String action, String label, Long value )
	{
		MapBuilder builder = new MapBuilder().set( "&t", "event" ).set( "&ec", category ).set( "&ea", action ).set( "&el", label );
		if( value != null )
			builder.set( "&ev", value.toString() );
		return builder;
	}

	public MapBuilder set( String key, String value )
	{
		map.put( key, value );
		return this;
	}

	public MapBuilder setAll( Map<String, String> params )
	{
		map.putAll( params );
		return this;
	}

	public MapBuilder setCampaignParamsFromUrl( String url )
	{
		Uri uri = Uri.parse( url );
		for( String[] param : CAMPAIGN_PARAMS )
		{
			String value = uri.getQueryParameter( param[0] );
			if( value != null )
				map.put( param[1], value );
		}
		return this;
	}

	public Map<String, String> build()
	{
		return new LinkedHashMap<String, String>( map );
	}
}
