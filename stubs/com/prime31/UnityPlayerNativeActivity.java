/*
 * Stand-in for the Unity player activity that the engine ships. Like the engine's, its onCreate
 * makes this activity UnityPlayer.currentActivity.
 */
package com.prime31;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity
{
	/**
	 * This stub creates no UnityPlayer view, unlike the engine's activity.
	 */
	@Override
	protected void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		UnityPlayer.currentActivity = this;
	}
}
