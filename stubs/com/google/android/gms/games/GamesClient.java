/*
 * Stand-in for the Play Games sign-in service. Its plain rule: connecting succeeds with the
 * device's first account of type com.google (AccountManager), which becomes the player, and fails
 * when there is none. Like the service, it answers later, on the main looper. Achievements and
 * scores are logged under the tag "GamesClient".
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class GamesClient
{
	/**
	 * The library splits these: onConnected takes a Bundle, and failure goes to a separate
	 * listener with a ConnectionResult.
	 */
	public interface ConnectionCallbacks
	{
		void onConnected();

		void onConnectionFailed();
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private Player player;

	public GamesClient( Context context, ConnectionCallbacks callbacks )
	{
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect()
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			@Override
			public void run()
			{
				Account[] accounts = AccountManager.get( context ).getAccountsByType( "com.google" );
				if( accounts.length == 0 )
				{
					callbacks.onConnectionFailed();
				}
				else
				{
					player = new Player( accounts[0].name );
					callbacks.onConnected();
				}
			}
		});
	}

	public boolean isConnected()
	{
		return player != null;
	}

	public void signOut()
	{
		player = null;
	}

	public Player getCurrentPlayer()
	{
		return player;
	}

	public Intent getAllLeaderboardsIntent()
	{
		return new Intent( "com.google.android.gms.games.VIEW_LEADERBOARDS" );
	}

	public Intent getAchievementsIntent()
	{
		return new Intent( "com.google.android.gms.games.VIEW_ACHIEVEMENTS" );
	}

	public Intent getInvitationInboxIntent()
	{
		return new Intent( "com.google.android.gms.games.SHOW_INVITATIONS" );
	}

	public Intent getSettingsIntent()
	{
		return new Intent( "com.google.android.gms.games.SHOW_SETTINGS" );
	}

	public void unlockAchievement( String id )
	{
		// Needs a connected client; the library's methods throw IllegalStateException when it is
		// not connected.
		Log.i( "GamesClient", "unlockAchievement " + id + " for " + player.getPlayerId() );
	}

	public void submitScore( String leaderboardId, long score )
	{
		Log.i( "GamesClient", "submitScore " + leaderboardId + " " + score + " for " + player.getPlayerId() );
	}
}
