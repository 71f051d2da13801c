/*
 * Relays GCM registration results, errors and pushed messages to the Unity game object named in
 * GCMBinding, and posts a status-bar notification for each message. The service reads its sender
 * ID and target object from GCMBinding's static fields, so GCMBinding.initialize has to run in the
 * same process before these callbacks can reach Unity. Every Unity call is skipped while no object
 * name is set, but the notification in onMessage is posted regardless.
 */
package com.quabelia.samuraiwarriors;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import jp.co.syterio.GCMBinding;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService()
	{
		// The sender ID is read once, when the system constructs the service, so it gets "noset"
		// unless GCMBinding.initialize has already run in this process.
		super( GCMBinding.senderID );
	}
	
	@Override
	public void onRegistered(Context context, String registrationId)
	{
		// With no object name stored, the registration ID is not passed on and is not kept here.
		if( GCMBinding.gameObjectName != null )
		{
			UnityPlayer.UnitySendMessage( GCMBinding.gameObjectName, "OnRegistered", registrationId );
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		if( GCMBinding.gameObjectName != null )
		{
			UnityPlayer.UnitySendMessage( GCMBinding.gameObjectName, "OnUnregistered", registrationId );
		}
	}

	@Override
	public void onError(Context context, String errorId)
	{
		if( GCMBinding.gameObjectName != null )
		{
			UnityPlayer.UnitySendMessage( GCMBinding.gameObjectName, "OnError", errorId );
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
    	// The payload is taken from the "message" extra; if it is absent, null is forwarded to
    	// Unity and used as the notification text.
    	String message = intent.getStringExtra( "message" );
    	if( GCMBinding.gameObjectName != null )
    	{
    		UnityPlayer.UnitySendMessage( GCMBinding.gameObjectName, "OnMessage", message );
    	}
    	
    	// for resource.
    	Resources res = context.getResources();
    	String packname = context.getPackageName();
    	
    	// create intent.
    	Intent notificationIntent = new Intent();
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.setClassName( packname, "com.unity3d.player.UnityPlayerProxyActivity" );
        // SINGLE_TOP with CLEAR_TOP brings an existing proxy activity forward and drops the
        // activities above it, instead of stacking a new copy.
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        
        PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, notificationIntent, 0 );

        // create notification.
    	int appname_id = res.getIdentifier( "app_name", "string", packname );
    	String appname_string = res.getString( appname_id );
    	if( appname_string == null )
    	{
    		appname_string = "samurai defender";
    	}
    	int appicon_id = res.getIdentifier( "app_icon", "drawable", packname );
    	Notification note = new Notification( appicon_id, message, System.currentTimeMillis() );
    	note.setLatestEventInfo(context, appname_string, message, pendingIntent);
        
    	// notify.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 0 makes each new message replace the previous notification rather than add
        // another one.
        notificationManager.notify( 0, note );
	}
	
	/**
	 * Looks a string resource up by name in the caller's package and returns it, with no fallback
	 * text.
	 */
	public static String getText( String target_string_name, Context activity_instance )
	{
        Resources res = activity_instance.getResources();
        int target_string_id = res.getIdentifier( target_string_name, "string", activity_instance.getPackageName() );
        String target_string = res.getString( target_string_id );

        return target_string;
    }

}
