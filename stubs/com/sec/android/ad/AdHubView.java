/*
 * Stand-in for the Samsung AdHub banner view (no ad network here). It answers startAd later, on
 * the main looper: onAdReceived, or onAdFailed with an exception when the inventory id is empty.
 * Each call is logged under the tag "Ads".
 */
package com.sec.android.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.sec.android.ad.info.AdSize;

public class AdHubView extends View
{
	private String inventoryId;
	private AdNotificationListener listener;

	public AdHubView( Context context )
	{
		super( context );
	}

	public void init( Context context, String inventoryId, AdSize adSize )
	{
		this.inventoryId = inventoryId;
	}

	public void setRefreshRate( int milliseconds )
	{
	}

	public void setListener( AdNotificationListener listener )
	{
		this.listener = listener;
	}

	public void startAd()
	{
		Log.i( "Ads", "AdHubView.startAd " + inventoryId );
		final AdHubView view = this;
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			@Override
			public void run()
			{
				if( listener == null )
					return;
				if( inventoryId == null || inventoryId.isEmpty() )
					listener.onAdFailed( view, new IllegalArgumentException( "No inventory id" ) );
				else
					listener.onAdReceived( view );
			}
		});
	}

	public void stopAd()
	{
		Log.i( "Ads", "AdHubView.stopAd " + inventoryId );
	}
}
