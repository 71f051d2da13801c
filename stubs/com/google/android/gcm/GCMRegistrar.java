/*
 * Stand-in for the GCM client library's registrar (the push service is not here). It checks the
 * device and the manifest, keeps the registration id that GCMBaseIntentService stores, and asks
 * the push service (package com.google.android.gsf) by intent to register or unregister; the
 * service answers later with a REGISTRATION intent to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar
{
	static final String GSF_PACKAGE = "com.google.android.gsf";

	public static void checkDevice( Context context )
	{
		try
		{
			context.getPackageManager().getPackageInfo( GSF_PACKAGE, 0 );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			throw new UnsupportedOperationException( "Device does not have package " + GSF_PACKAGE );
		}
	}

	/**
	 * Only the C2D_MESSAGE permission is checked here; the library also checks the manifest's GCM
	 * broadcast receivers.
	 */
	public static void checkManifest( Context context )
	{
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try
		{
			context.getPackageManager().getPermissionInfo( permission, 0 );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			throw new IllegalStateException( "Application does not define permission " + permission );
		}
	}

	/**
	 * Returns the stored id as is; the library returns "" once the app's version code has changed.
	 */
	public static String getRegistrationId( Context context )
	{
		return prefs( context ).getString( "regId", "" );
	}

	static void setRegistrationId( Context context, String regId )
	{
		prefs( context ).edit().putString( "regId", regId ).commit();
	}

	public static void register( Context context, String... senderIds )
	{
		context.startService( serviceIntent( context, "com.google.android.c2dm.intent.REGISTER" )
				.putExtra( "sender", TextUtils.join( ",", senderIds ) ) );
	}

	public static void unregister( Context context )
	{
		context.startService( serviceIntent( context, "com.google.android.c2dm.intent.UNREGISTER" ) );
	}

	private static Intent serviceIntent( Context context, String action )
	{
		return new Intent( action ).setPackage( GSF_PACKAGE )
				.putExtra( "app", PendingIntent.getBroadcast( context, 0, new Intent(), 0 ) );
	}

	private static SharedPreferences prefs( Context context )
	{
		return context.getSharedPreferences( "com.google.android.gcm", Context.MODE_PRIVATE );
	}
}
