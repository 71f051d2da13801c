/*
 * Stand-in for a Play Games player: the device account that signed in. Its id is the account
 * name, its display name the part before the '@'.
 */
package com.google.android.gms.games;

public final class Player
{
	private final String accountName;

	Player( String accountName )
	{
		this.accountName = accountName;
	}

	public String getPlayerId()
	{
		return accountName;
	}

	public String getDisplayName()
	{
		int at = accountName.indexOf( '@' );
		return at < 0 ? accountName : accountName.substring( 0, at );
	}
}
