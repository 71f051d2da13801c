/*
 * Stand-in for the Amazon ad registration: it refuses an empty app key, as the network does.
 */
package com.amazon.device.ads;

public final class AdRegistration
{
	/**
	 * Empty here, whereas the Amazon SDK switches its logging.
	 */
	public static void enableLogging( boolean enable )
	{
	}

	public static void enableTesting( boolean enable )
	{
	}

	public static void setAppKey( String appKey )
	{
		if( appKey == null || appKey.isEmpty() )
			throw new IllegalArgumentException( "The app key must not be empty" );
	}
}
