/*
 * Common base of the ad bindings. initialize records which Unity object gets callbacks and which
 * test device id to use. Log writes to logcat only while the debug flag is on. Callback forwards a
 * function name and message to Unity through UnitySendMessage. Subclasses fill layout themselves
 * and read TestDeviceID and IsDebuggingLog directly, so setDebuggingLog takes effect on the next
 * Log call.
 */
package jp.co.syterio.adbind;

import android.util.Log;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

/**
 * Shared state of the ad bindings: the frame that holds the banner, the test device id, the debug
 * flag and the Unity object that receives the callbacks.
 */
public class AdBindBase
{
	private static final String TAG = "Unity";

	protected FrameLayout layout;
	/**
	 * Null unless Unity sets it; requests are then test requests.
	 */
	protected String TestDeviceID = null;
	protected boolean IsDebuggingLog = false;
	/**
	 * Null until initialize is called. Until then callbacks are dropped.
	 */
	private String CallbackGameObjectName = null;

	public void initialize( String gameobjectname, String testDeviceID )
	{
		CallbackGameObjectName = gameobjectname;
		TestDeviceID = testDeviceID;
	}

	public void setDebuggingLog( boolean mode )
	{
		IsDebuggingLog = mode;
	}

	protected void Log( String text )
	{
		if( IsDebuggingLog )
			Log.i( TAG, text );
	}

	protected void Callback( String funcname, String message )
	{
		if( CallbackGameObjectName != null )
			UnityPlayer.UnitySendMessage( CallbackGameObjectName, funcname, message );
	}
}
