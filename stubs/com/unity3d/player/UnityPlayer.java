/*
 * Stand-in for the Unity engine's player class, which the engine hands to the plug-in at run time.
 * It keeps the current activity and logs each message sent to a Unity game object through
 * android.util.Log (tag "UnityPlayer"), where tests and the example read it back.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static final String TAG = "UnityPlayer";

	public static Activity currentActivity;

	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		Log.i( TAG, gameObject + "." + method + "(" + message + ")" );
	}
}
