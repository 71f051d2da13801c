/*
 * Shows an AdMob banner in a frame laid over the current activity and reports ad events through
 * the inherited Callback. initialize builds the request and listener on the calling thread, then
 * creates the AdView and frame on the UI thread; start, pause, setunitid and release also run
 * their view work there. layout, TestDeviceID, Callback and Log come from AdBindBase. The static
 * instance lets the activity lifecycle hooks pause, resume or release the last initialized banner.
 */
package jp.co.syterio.adbind;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobBinding extends AdBindBase
{
	private AdView adview;
	private AdListener adlistner;
	private AdRequest adRequest;
	private String lastAdUnitID;
	/**
	 * True while the banner is shown and loading; start sets it, and pause and release clear it.
	 */
	private boolean isStart;
	/**
	 * Marks whether the current AdView has had its first load, which triggers one immediate
	 * reload.
	 */
	private boolean isFirstLoaded;
	
	/**
	 * Set by each initialize that builds views, so the static lifecycle hooks act on the most
	 * recent one.
	 */
	private static AdmobBinding _instance;

	public int initialize(final String adunitId, final int width, final int height)
	{
		// A repeat call while both views exist does nothing, and 0 is returned in every case, even
		// before the UI work has run.
		if( adview == null || layout == null )
		{
			Log( "Admob initialize:" + adunitId );
			isFirstLoaded = false;
			
			_instance = this;
			lastAdUnitID = adunitId;
			if( TestDeviceID == null )
			{
				adRequest = new AdRequest.Builder()
						.build();
			}
			else
			{
				adRequest = new AdRequest.Builder()
						.addTestDevice( TestDeviceID )
						.build();
			}
			
			adlistner = new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					Log( "Admob onAdLoaded" );
					Callback("onAdLoaded", "");
					// The first successful load of each AdView starts one more loadAd at once; for
					// example, start loads ad A, onAdLoaded requests ad B, and B's load does not
					// reload again.
					if( isFirstLoaded == false  )
					{
						if( adview != null )
						{
							adview.loadAd( adRequest );
						}
						isFirstLoaded = true;
					}
				}

				@Override
				public void onAdFailedToLoad(int errorcode)
				{
	                String errc;
	                switch ( errorcode )
	                {
	                	case AdRequest.ERROR_CODE_INTERNAL_ERROR:
	                		errc = "ERROR_CODE_INTERNAL_ERROR";
	                		break;
	                	case AdRequest.ERROR_CODE_INVALID_REQUEST:
	                		errc = "ERROR_CODE_INVALID_REQUEST";
	                		break;
	                	case AdRequest.ERROR_CODE_NETWORK_ERROR:
	                		errc = "ERROR_CODE_NETWORK_ERROR";
	                		break;
	                	case AdRequest.ERROR_CODE_NO_FILL:
	                		errc = "ERROR_CODE_NO_FILL";
	                		break;
	                	default:
	                		// Unknown codes are reported as "ERROR: " followed by the number.
	                		errc = "ERROR: " + errorcode;
	                }
					Log( "Admob onAdFailedToLoad:" + errc );
					Callback("onAdFailedToLoad", errc );
				}

				@Override
				public void onAdOpened()
				{
					Log( "Admob onAdOpened" );
					Callback("onAdOpened", "");
				}

				@Override
				public void onAdClosed()
				{
					Log( "Admob onAdClosed" );
					Callback("onAdClosed", "");
				}

				@Override
				public void onAdLeftApplication()
				{
					Log( "Admob onAdLeftApplication" );
					Callback("onAdLeftApplication", "");
				}
			};

			
			// Views must be built on the UI thread; onInitialized is sent only after the frame has
			// been added to the activity.
			AdBindObjects.currentActivity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					adview = createAdView( adunitId );
					
					layout = new FrameLayout( AdBindObjects.currentActivity );
					layout.addView( adview, (new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP )) );

					// Consume touches on the ad layer so they don't reach the views below.
					layout.setFocusable( true );
					layout.setFocusableInTouchMode( true );
					layout.setOnTouchListener( new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							return true;
						}
				    });

					
					AdBindObjects.currentActivity.addContentView(layout, (new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP )) );
					Callback("onInitialized", "");
					// With isStart false, the first start call makes the frame visible before
					// loading.
					isStart = false;
				}
			});

		}

		return 0;
	}

	
	private AdView createAdView( String adunitId )
	{
		AdView view = new AdView( AdBindObjects.currentActivity );
		view.setAdUnitId( adunitId );
		view.setAdSize( AdSize.BANNER );
		view.setAdListener( adlistner );
		
		return view;
	}
	
	public void setunitid( final String adunitId )
	{
		Log( "Admob unitid change: last: " + lastAdUnitID + " |new: " + adunitId );

		Runnable run_setunitid = new Runnable()
		{
			@Override
			public void run()
			{
				if( layout != null && adview != null )
				{
					// The same ID does nothing; a new ID replaces the AdView with one that reuses
					// the listener and request, and resets isFirstLoaded so its first load reloads
					// once again. No ad is requested here; the new view loads on the next start.
					if( lastAdUnitID.equals( adunitId ) == false )
					{
						lastAdUnitID = adunitId;
						AdView adviewbackup = adview;
						adview = null;
						
						isFirstLoaded = false;

						layout.removeAllViews();
						adviewbackup.destroy();
						adview = createAdView( lastAdUnitID );
						layout.addView( adview, (new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP )) );
						Log( "Admob unitid change complete" );
					}
				}
			}
		};

		AdBindObjects.currentActivity.runOnUiThread( run_setunitid );
	}
	
	private Runnable run_start;
	public void start()
	{
		Log( "Admob start" );

		// The runnable is built once and reused for every later start.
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
							adview.loadAd( adRequest );
							isStart = true;
						}
						else
						{
							if( adview != null )
							{
								adview.loadAd( adRequest );
							}
						}
						
						Log( "Admob start complete" );
					}
				}
			};
		}
		AdBindObjects.currentActivity.runOnUiThread( run_start );
	}

	public void nextad()
	{
		Log( "Admob next / start" );
		start();
	}
	
	private Runnable run_pause;
	public void pause()
	{
		Log( "Admob pause" );
		
		if( run_pause == null )
		{
			run_pause = new Runnable()
			{
				@Override
				public void run()
				{
					// Does nothing unless started; clearing isStart makes the next start show the
					// frame again.
					if( layout != null && adview != null && isStart )
					{
						isStart = false;
						layout.setVisibility( View.GONE );
						adview.pause();
						Log( "Admob pause complete" );
					}
				}
			};
		}
		AdBindObjects.currentActivity.runOnUiThread( run_pause );
	}
	
	/**
	 * Runs on the UI thread, like start and pause, and takes the frame off the activity content.
	 * Afterwards layout is null, so a later initialize builds a new view and frame.
	 */
	public void release()
	{
		Log( "Admob release" );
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
				// Cleared even when no views exist, so a later start after a new initialize shows
				// the frame.
				isStart = false;
			}
		});
	}
	
	/**
	 * Lifecycle hooks act only while the last initialized binding still has both its views.
	 */
	public static void OnActivityPause()
	{
		if( _instance != null && _instance.layout != null && _instance.adview != null )
			_instance.adview.pause();
	}

	public static void OnActivityResume()
	{
		if( _instance != null && _instance.layout != null && _instance.adview != null )
			_instance.adview.resume();
	}
	
	public static void OnActivityDestroy()
	{
		// release posts its work to the UI thread, so teardown happens after this call returns.
		if( _instance != null )
			_instance.release();
	}
}
