/*
 * Stand-in for AdMob's banner sizes.
 */
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize();
}
