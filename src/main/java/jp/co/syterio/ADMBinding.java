/*
 * Wraps Amazon Device Messaging behind static calls that return 0 or 1, after first checking by
 * reflection that the ADM classes exist on the device. register sends an existing registration ID
 * straight to the Unity object set by initialize, or starts a new registration when none exists.
 */
package jp.co.syterio;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.unity3d.player.UnityPlayer;

public class ADMBinding
{
	public static String gameObjectName = null;
	
	static public boolean issupport()
	{
		boolean ADMAvailable = false;
        try 
        {
            // Loading the class by name lets this return false where the ADM library is absent,
            // instead of failing when ADM is first used.
            Class.forName("com.amazon.device.messaging.ADM");
            ADMAvailable = true;
        }
        catch (ClassNotFoundException e) {}
        return ADMAvailable;
	}
	
	static public void initialize( String goName )
	{
		gameObjectName = goName;
	}
	
	static public int register( Activity activity )
	{
		int result = 0;
		try
		{
			if( issupport() == true )
			{
				ADM adm = new ADM( activity );
				if( adm.isSupported() == true )
				{
					String regId = adm.getRegistrationId();
					// Only an existing ID is reported here; startRegister sends nothing to Unity
					// from this method.
					if( regId == null )
					{
						adm.startRegister();
					}
					else
					{
						if( gameObjectName != null )
						{
							UnityPlayer.UnitySendMessage( gameObjectName, "OnRegistered", regId );
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			Log.w( "Unity", "ADM register not support:" + e.toString() );
			// 1 is returned only when an ADM call throws; a device without ADM, or one where
			// isSupported is false, still gets 0.
			result = 1;
		}
		return result;
	}
	
	/**
	 * Returns 0 once the ADM calls finish without throwing, even when nothing was registered, and
	 * also when ADM is absent. Returns 1 if any of them throws.
	 */
	static public int unregister( Activity activity )
	{
		if( issupport() == false )
		{
			return 0;
		}
		int result = 1;
		try
		{
			ADM adm = new ADM( activity );
			if( adm.isSupported() == true )
			{
				if( adm.getRegistrationId() != null )
				{
					adm.startUnregister();
				}
			}
			result = 0;
		}
		catch( Exception e ){}
		return result;
	}
	
}
