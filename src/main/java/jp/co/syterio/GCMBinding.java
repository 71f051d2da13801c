/*
 * Holds the Unity target object and GCM sender ID in static fields, which GCMIntentService also
 * reads, and wraps GCMRegistrar registration. Both calls return 1 when the device or manifest
 * check throws, and 0 otherwise.
 */
package jp.co.syterio;

import android.app.Activity;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMBinding
{
	public static String gameObjectName = null;
	public static String senderID = "noset";

	
	static public void initialize( String goName, String sendID )
	{
		gameObjectName = goName;
		senderID = sendID;
	}
	
	static public int register( Activity activity )
	{
		int result = 0;
		try
		{
			GCMRegistrar.checkDevice( activity );
			GCMRegistrar.checkManifest( activity );
		}
		catch( Exception e )
		{
			return  1;
		}

		final String regId = GCMRegistrar.getRegistrationId( activity );
		// An empty ID means the device is not yet registered, so registration starts with
		// senderID, which is still "noset" if initialize has not run.
		if( regId.equals("") )
		{
			GCMRegistrar.register( activity, senderID );
		}
		else
		{
			if( gameObjectName != null )
			{
				UnityPlayer.UnitySendMessage( gameObjectName, "OnRegistered", regId );
			}
		}
		
		return result;
	}
	
	static public int unregister( Activity activity )
	{
		int result = 1;
		try
		{
			GCMRegistrar.checkDevice( activity );
			GCMRegistrar.checkManifest( activity );
		}
		catch( Exception e )
		{
			return result;
		}

		// No result is sent to Unity here; the outcome arrives later through
		// GCMIntentService.onUnregistered.
		GCMRegistrar.unregister( activity );
		return 0;
	}
	
}
