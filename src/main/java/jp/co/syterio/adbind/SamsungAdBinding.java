/*
 * Shows a Samsung AdHub banner for Unity. initialize builds the banner and a frame around it on
 * the UI thread, then adds the frame to the activity. start and pause show or hide the frame and
 * start or stop ad delivery, and release detaches both views. Every view change runs in a task
 * posted to the UI thread. Those tasks share isStart, and load results come back through the
 * listener methods to Unity via Callback.
 */
package jp.co.syterio.adbind;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sec.android.ad.AdHubView;
import com.sec.android.ad.AdNotificationListener;
import com.sec.android.ad.info.AdSize;
import com.unity3d.player.UnityPlayer;

//
// サムスン AD-Hub用
//
public class SamsungAdBinding extends AdBindBase implements AdNotificationListener
{
	// 広告バナーのビュー
	private AdHubView adview;
	
	/**
	 * True from the first start after initialization until the next pause or release; decides
	 * whether start must also make the frame visible.
	 */
	private boolean isStart;
	private AdNotificationListener adlistner;
	private String lastAdUnitID;
	
	private Runnable run_start;
	private Runnable run_pause;
	
	/**
	 * Builds views only when the banner or the inherited frame is missing, so a repeat call after
	 * success does nothing; returns 0 at once, before the posted task has created anything.
	 */
	public int initialize(final String adunitId,final int width,final int height)
	{
		if((adview==null)|(layout==null)){
			Log("SamsungAdhub initialize:" + adunitId);
			lastAdUnitID = adunitId;
			adlistner = this;
			AdBindObjects.currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					adview = new AdHubView(UnityPlayer.currentActivity);
					adview.init(UnityPlayer.currentActivity, adunitId, AdSize.BANNER);
					adview.setRefreshRate(30000);
					// リスナの設定
					adview.setListener(adlistner);
					// レイアウト用のフレームの生成
					int w,h;
					w=width;
					h=height;
					// A negative size picks a default, so width -1 and height -1 give a frame that
					// spans the parent's width and wraps the banner's height.
					if(w<0){ w=FrameLayout.LayoutParams.MATCH_PARENT; }
					if(h<0){ h=FrameLayout.LayoutParams.WRAP_CONTENT; }
					layout = new FrameLayout(UnityPlayer.currentActivity);
					layout.addView(adview,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.LEFT));
					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);
					AdBindObjects.currentActivity.addContentView(layout,new FrameLayout.LayoutParams(w,h,Gravity.TOP|Gravity.LEFT));
					Callback("onInitialized","");
					isStart = false;
				}
			});
		}
		return 0;
	}
	
	/**
	 * The unit is not changed; the banner keeps the unit given to initialize, which is only logged
	 * here.
	 */
	public void setunitid(String adunitId)
	{
		Log("SamsungAdhub unitid change not support:" + lastAdUnitID);
	}

	// 広告の再開
	public void start()
	{
		Log("SamsungAdhub start");
		// The task is created once and reused on later calls; it does nothing once release has
		// cleared the views.
		if(run_start==null){
			run_start = new Runnable(){
				@Override
				public void run(){
					if((layout!=null)&&(adview!=null))
					{
						if(!isStart){
							layout.setVisibility(FrameLayout.VISIBLE);
							adview.startAd();
							isStart = true;
						}else{
							if(adview!=null) adview.startAd();
						}
						Log("SamsungAdhub start complete");
					}
				}
			};
		}
		AdBindObjects.currentActivity.runOnUiThread(run_start);
	}
	
	
	public void nextad()
	{
		Log("SamsungAdhub next / start");
		start();
	}
	
	// 広告の停止
	public void pause()
	{
		Log("SamsungAdhub pause");
		if(run_pause==null){
			run_pause = new Runnable(){
				@Override
				public void run(){
					if((layout!=null)&&(adview!=null)){
						// Pausing a banner that was never started, or is already paused, leaves it
						// unchanged.
						if(isStart){
							isStart=false;
							layout.setVisibility(FrameLayout.GONE);
							adview.stopAd();
							Log("SamsungAdhub pause complete");
						}
					}
				}
			};
		}
		AdBindObjects.currentActivity.runOnUiThread(run_pause);
	}
	// 広告の解放
	public void release()
	{
		// Like start and pause, this runs on the UI thread; the frame leaves the activity content.
		Log("SamsungAdhub release");
		AdBindObjects.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if((layout!=null)&&(adview!=null)){
					adview.stopAd();
					adview.setListener(null);
					layout.removeView(adview);
					((ViewGroup)layout.getParent()).removeView(layout);
					adview=null;
					layout=null;
				}
				isStart=false;
			}
		});
	}
	

	// 広告受信時
	public void onAdReceived(AdHubView bview)
	{
		Log("SamsungAdhub onAdLoaded");
		Callback("onAdLoaded","");
	}

	// 広告のロード失敗時
	public void onAdFailed(AdHubView bview,Exception exp)
	{
		Log("SamsungAdhub onAdFailedToLoad:"+exp.toString());
		Callback("onAdFailedToLoad",exp.toString());
	}
}
