/*
 * Stand-in for the Amazon banner view (no ad network here). It answers a load later, on the main
 * looper, with onAdLoaded. Each call is logged under the tag "Ads".
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdLayout extends View implements Ad
{
	private final AdSize adSize;
	private DefaultAdListener listener;

	public AdLayout( Activity activity, AdSize adSize )
	{
		super( activity );
		this.adSize = adSize;
	}

	public AdSize getAdSize()
	{
		return adSize;
	}

	public void setListener( DefaultAdListener listener )
	{
		this.listener = listener;
	}

	public boolean loadAd( AdTargetingOptions options )
	{
		Log.i( "Ads", "AdLayout.loadAd" );
		final Ad ad = this;
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			@Override
			public void run()
			{
				// Always reports success, unlike the Amazon SDK, whose loads can fail through
				// onAdFailedToLoad.
				listener.onAdLoaded( ad, new AdProperties() );
			}
		});
		return true;
	}

	public void collapseAd()
	{
		Log.i( "Ads", "AdLayout.collapseAd" );
	}

	public void destroy()
	{
		Log.i( "Ads", "AdLayout.destroy" );
	}
}
