/*
 * Shows an Amazon banner in a frame laid over the current activity, with the same initialize,
 * start, pause and release flow as AdmobBinding. The Amazon ad size is picked from the requested
 * ad width and height, and the frame size from separate layout values. Ad events reach the
 * inherited Callback through the inner listener. This class changes no unit ID once set and has no
 * static lifecycle hooks.
 */
package jp.co.syterio.adbind;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;

public class AmazonAdBinding extends AdBindBase
{
	private AdLayout adview;
	private SampleAdListener adlistner;
	private String lastAdUnitID;
	private AdTargetingOptions adOptions;
	private boolean isStart;
	

	/**
	 * adwidth and adheight choose the Amazon ad size; width and height size the frame, where a
	 * negative width fills the parent and a negative height wraps content.
	 */
	public int initialize( final String adunitId, final int adwidth, final int adheight, final int width, final int height)
	{
		if( adview == null || layout == null )
		{
			Log( "AmazonAd initialize:" + adunitId );
			
			lastAdUnitID = adunitId;
			adlistner = new SampleAdListener();
			adOptions = new AdTargetingOptions();
			
			AdBindObjects.currentActivity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					int w,h;
					if( width < 0 )
					{
						w = LayoutParams.FILL_PARENT;
					}
					else
					{
						w = width;
					}
					
					if( height < 0 )
					{
						h = LayoutParams.WRAP_CONTENT;
					}
					else
					{
						h = height;
					}
					
					// Only the exact pairs below are matched: 320 by 50 gives SIZE_320x50, while
					// 320 by 100 keeps SIZE_AUTO.
					AdSize adsize = AdSize.SIZE_AUTO;
					if( adwidth == 1024 && adheight == 50 )
					{
						adsize = AdSize.SIZE_1024x50;
					}
					else if( adwidth == 300 && adheight == 250 )
					{
						adsize = AdSize.SIZE_300x250;
					}
					else if( adwidth == 300 && adheight == 50 )
					{
						adsize = AdSize.SIZE_300x50;
					}
					else if( adwidth == 320 && adheight == 50 )
					{
						adsize = AdSize.SIZE_320x50;
					}
					else if( adwidth == 600 && adheight == 90 )
					{
						adsize = AdSize.SIZE_600x90;
					}
					else if( adwidth == 728 && adheight == 90 )
					{
						adsize = AdSize.SIZE_728x90;
					}
					
					adview = new AdLayout( AdBindObjects.currentActivity, adsize );
					adview.setListener( adlistner );
					// A fully transparent background, so the content below shows around a smaller
					// ad.
					adview.setBackgroundColor( Color.argb(0,0,0,0) );
					adview.setFocusable(true);
			        adview.setFocusableInTouchMode(true);

					// Both flags are applied for the whole app on each initialize; testing is
					// switched on whenever a test device ID is set, but the ID itself is not
					// passed.
					AdRegistration.enableLogging( IsDebuggingLog );
					AdRegistration.enableTesting( TestDeviceID != null );
					try
					{
						// If setting the app key throws, the run stops before the frame is made,
						// so layout stays null, onInitialized is not sent, start and pause do
						// nothing, and a later initialize tries again.
						AdRegistration.setAppKey( adunitId );
					}
					catch(Exception e)
				    {
						Log( "AmazonAd Exception thrown: " + e.toString() );
				    	return;
				    }
					
					layout = new FrameLayout( AdBindObjects.currentActivity );
					layout.addView( adview, (new FrameLayout.LayoutParams( w, h, Gravity.LEFT )) );

					layout.setFocusable( true );
					layout.setFocusableInTouchMode( true );

					// The frame is added at the chosen width and height, with no gravity at this
					// level.
					AdBindObjects.currentActivity.addContentView(layout, (new FrameLayout.LayoutParams( w, h )) );
					Callback("onInitialized", "");
					isStart = false;
				}
			});

		}

		return 0;
	}
	
	/**
	 * Only logs; the key set in initialize stays in use.
	 */
	public void setunitid( final String adunitId )
	{
		Log( "AmazonAd unitid change not support:" + lastAdUnitID );
	}
	
	private Runnable run_start;
	public void start()
	{
		Log( "AmazonAd start" );

		if( run_start == null )
		{
			run_start = new Runnable()
			{
				@Override
				public void run()
				{
					if( layout != null && adview != null )
					{
						// The first start after initialize or pause shows the frame; later calls
						// only request a new ad.
						if( isStart == false )
						{
							layout.setVisibility( View.VISIBLE );
							adview.loadAd( adOptions );
							isStart = true;
						}
						else
						{
							if( adview != null )
							{
								adview.loadAd( adOptions );
							}
						}
						
						Log( "AmazonAd start complete" );
					}
				}
			};
		}
		AdBindObjects.currentActivity.runOnUiThread( run_start );
	}

	public void nextad()
	{
		Log( "AmazonAd next / start" );
		start();
	}
	
	private Runnable run_pause;
	public void pause()
	{
		Log( "AmazonAd pause" );
		
		if( run_pause == null )
		{
			run_pause = new Runnable()
			{
				@Override
				public void run()
				{
					if( layout != null && adview != null && isStart )
					{
						isStart = false;
						// The ad is collapsed before the frame is hidden.
						adview.collapseAd();
						layout.setVisibility( View.GONE );
						Log( "AmazonAd pause complete" );
					}
				}
			};
		}
		AdBindObjects.currentActivity.runOnUiThread( run_pause );
	}
	
	public void release()
	{
		Log( "AmazonAd release" );
		AdBindObjects.currentActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if( layout != null && adview != null )
				{
					layout.removeView( adview );
					((ViewGroup) layout.getParent()).removeView( layout );
					adview.destroy();
					adview = null;
					layout = null;
				}
				isStart = false;
			}
		});
	}

	/**
	 * Forwards Amazon ad events to Callback; for failures only the message is passed on, and the
	 * error code is only logged.
	 */
	class SampleAdListener extends DefaultAdListener
	{
		@Override
		public void onAdCollapsed(Ad ad)
		{
			Log( "AmazonAd onAdCollapsed");
			Callback("onAdCollapsed", "");
		}

		@Override
		public void onAdFailedToLoad(Ad ad, AdError error)
		{
			Log( "AmazonAd onAdFailedToLoad : " + "Ad failed to load. Code: " + String.valueOf( error.getCode() ) + ", Message: " + error.getMessage() );
			Callback("onAdFailedToLoad", error.getMessage() );
		}

		@Override
		public void onAdLoaded(Ad ad, AdProperties adProperties)
		{
			Log( "AmazonAd onAdLoaded");
			Callback("onAdLoaded", "");
		}

		@Override
		public void onAdExpanded(Ad ad)
		{
			Log( "AmazonAd onAdExpanded");
			Callback("onAdExpanded", "");
		}
	}
}
