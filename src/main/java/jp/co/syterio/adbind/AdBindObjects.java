/*
 * Static relay between the host activity and the ad bindings. OnCreate has to run first, so that
 * the bindings have an activity to build their views on. Pause, resume and destroy are passed on
 * to AdmobBinding only.
 */
package jp.co.syterio.adbind;

import android.app.Activity;

/**
 * Holds the activity on which every ad binding builds its views, and hands the activity
 * lifecycle on to the AdMob banner.
 */
public class AdBindObjects
{
	public static Activity currentActivity;

	public static void OnCreate( Activity activity )
	{
		currentActivity = activity;
	}

	public static void OnPause()
	{
		AdmobBinding.OnActivityPause();
	}

	public static void OnResume()
	{
		AdmobBinding.OnActivityResume();
	}

	public static void OnDestroy()
	{
		AdmobBinding.OnActivityDestroy();
	}
}
