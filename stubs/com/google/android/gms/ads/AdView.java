/*
 * Stand-in for the AdMob banner view (no ad network here). Like the network, it answers a load
 * later, on the main looper: onAdLoaded, or onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST) when the
 * ad unit id is empty. Each call is logged under the tag "Ads".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
	private String adUnitId;
	private AdListener adListener;

	public AdView( Context context )
	{
		super( context );
	}

	public void setAdUnitId( String id )
	{
		adUnitId = id;
	}

	public void setAdSize( AdSize size )
	{
	}

	public void setAdListener( AdListener listener )
	{
		adListener = listener;
	}

	public void loadAd( AdRequest request )
	{
		Log.i( "Ads", "AdView.loadAd " + adUnitId );
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			@Override
			public void run()
			{
				// The library instead throws IllegalStateException from loadAd when the ad unit id
				// or size is unset.
				if( adUnitId == null || adUnitId.isEmpty() )
					adListener.onAdFailedToLoad( AdRequest.ERROR_CODE_INVALID_REQUEST );
				else
					adListener.onAdLoaded();
			}
		});
	}

	public void pause()
	{
		Log.i( "Ads", "AdView.pause " + adUnitId );
	}

	public void resume()
	{
		Log.i( "Ads", "AdView.resume " + adUnitId );
	}

	public void destroy()
	{
		Log.i( "Ads", "AdView.destroy " + adUnitId );
	}
}
