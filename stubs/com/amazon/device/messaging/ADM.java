/*
 * Stand-in for Amazon Device Messaging on the device (the push service is not here). It keeps the
 * registration id that ADMMessageHandlerBase stores (null until then) and asks the ADM service by
 * intent to register or unregister; the service answers later with a REGISTRATION intent to the
 * app's ADMMessageReceiver.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ADM
{
	private final Context context;

	public ADM( Context context )
	{
		this.context = context;
	}

	public boolean isSupported()
	{
		// Always true here, while the Amazon SDK reports false on devices without ADM.
		return true;
	}

	public String getRegistrationId()
	{
		return prefs( context ).getString( "registration_id", null );
	}

	public void startRegister()
	{
		context.startService( serviceIntent( "com.amazon.device.messaging.intent.REGISTER" ) );
	}

	public void startUnregister()
	{
		context.startService( serviceIntent( "com.amazon.device.messaging.intent.UNREGISTER" ) );
	}

	private Intent serviceIntent( String action )
	{
		return new Intent( action ).setPackage( "com.amazon.device.messaging" ).putExtra( "app", context.getPackageName() );
	}

	static SharedPreferences prefs( Context context )
	{
		return context.getSharedPreferences( "com.amazon.device.messaging", Context.MODE_PRIVATE );
	}
}
