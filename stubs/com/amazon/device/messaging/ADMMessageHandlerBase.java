/*
 * Stand-in for the ADM message handler base. ADM's intents reach it through ADMMessageReceiver: a
 * REGISTRATION with registration_id (stored, then onRegistered), with unregistered (stored id
 * cleared, then onUnregistered) or with error (onRegistrationError); a RECEIVE goes to onMessage.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService
{
	protected ADMMessageHandlerBase( String name )
	{
		super( name );
	}

	@Override
	protected final void onHandleIntent( Intent intent )
	{
		String action = intent.getAction();
		if( "com.amazon.device.messaging.intent.REGISTRATION".equals( action ) )
		{
			String regId = intent.getStringExtra( "registration_id" );
			if( regId != null )
			{
				ADM.prefs( this ).edit().putString( "registration_id", regId ).commit();
				onRegistered( regId );
			}
			else if( intent.getStringExtra( "unregistered" ) != null )
			{
				String oldId = ADM.prefs( this ).getString( "registration_id", null );
				ADM.prefs( this ).edit().remove( "registration_id" ).commit();
				onUnregistered( oldId );
			}
			else
			{
				onRegistrationError( intent.getStringExtra( "error" ) );
			}
		}
		else if( "com.amazon.device.messaging.intent.RECEIVE".equals( action ) )
		{
			onMessage( intent );
		}
	}

	protected abstract void onMessage( Intent intent );

	protected abstract void onRegistrationError( String error );

	protected abstract void onRegistered( String registrationId );

	protected abstract void onUnregistered( String registrationId );
}
