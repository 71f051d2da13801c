/*
 * Stand-in for the GCM client library's intent service. The push service's intents reach it as
 * they do on a device: a REGISTRATION with registration_id (stored, then onRegistered), with
 * unregistered (stored id cleared, then onUnregistered) or with error (onError); a RECEIVE goes
 * to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService( String... senderIds )
	{
		super( "GCMIntentService-" + TextUtils.join( ",", senderIds ) );
	}

	@Override
	protected final void onHandleIntent( Intent intent )
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		if( "com.google.android.c2dm.intent.REGISTRATION".equals( action ) )
		{
			String regId = intent.getStringExtra( "registration_id" );
			if( regId != null )
			{
				GCMRegistrar.setRegistrationId( context, regId );
				onRegistered( context, regId );
			}
			else if( intent.getStringExtra( "unregistered" ) != null )
			{
				String oldId = GCMRegistrar.getRegistrationId( context );
				GCMRegistrar.setRegistrationId( context, "" );
				onUnregistered( context, oldId );
			}
			else
			{
				// Every error goes to onError here; the library first passes SERVICE_NOT_AVAILABLE
				// to onRecoverableError and retries with backoff.
				onError( context, intent.getStringExtra( "error" ) );
			}
		}
		else if( "com.google.android.c2dm.intent.RECEIVE".equals( action ) )
		{
			onMessage( context, intent );
		}
	}

	protected abstract void onRegistered( Context context, String registrationId );

	protected abstract void onUnregistered( Context context, String registrationId );

	protected abstract void onError( Context context, String errorId );

	protected abstract void onMessage( Context context, Intent intent );
}
