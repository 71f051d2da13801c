/*
 * Wraps one GamesClient in a Unity player activity. onCreate builds the client with this activity
 * as both its context and its connection callback. beginUserInitiatedSignIn connects the client,
 * and the two connection callbacks turn into the abstract onSignInSucceeded and onSignInFailed
 * that subclasses implement. Every other method reads mGamesClient, so onCreate must have run
 * before any of them is called; debug lines carry a "GameHelper: " prefix under the tag set by
 * enableDebugLog.
 */
package jp.co.syterio.player;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.GamesClient;
import com.prime31.UnityPlayerNativeActivity;

/**
 * Unity player activity that owns one GamesClient. Sign-in starts only when the user asks for it,
 * and its outcome reaches onSignInSucceeded or onSignInFailed.
 */
public abstract class BaseGameActivity extends UnityPlayerNativeActivity implements GamesClient.ConnectionCallbacks
{
	private GamesClient mGamesClient;
	private boolean mDebugLog = false;
	private String mDebugTag = "BaseGameActivity";

	@Override
	protected void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		mGamesClient = new GamesClient( this, this );
	}

	public GamesClient getGamesClient()
	{
		return mGamesClient;
	}

	public boolean isSignedIn()
	{
		// Signed-in state is simply the client's connection state; no flag of its own is kept
		// here.
		return mGamesClient.isConnected();
	}

	public void beginUserInitiatedSignIn()
	{
		debugLog( "beginUserInitiatedSignIn: connecting" );
		mGamesClient.connect();
	}

	public void signOut()
	{
		debugLog( "signOut" );
		mGamesClient.signOut();
	}

	public void enableDebugLog( boolean enabled, String tag )
	{
		mDebugLog = enabled;
		mDebugTag = tag;
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();

	@Override
	public void onConnected()
	{
		debugLog( "connected" );
		onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed()
	{
		debugLog( "connection failed" );
		onSignInFailed();
	}

	private void debugLog( String message )
	{
		if( mDebugLog )
			Log.d( mDebugTag, "GameHelper: " + message );
	}
}
