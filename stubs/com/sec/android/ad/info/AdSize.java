/*
 * Stand-in for the Samsung AdHub banner sizes.
 */
package com.sec.android.ad.info;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize();
}
