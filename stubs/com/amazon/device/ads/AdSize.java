/*
 * Stand-in for the Amazon banner sizes.
 */
package com.amazon.device.ads;

public final class AdSize
{
	/**
	 * These carry no width or height, unlike Amazon's sizes.
	 */
	public static final AdSize SIZE_AUTO = new AdSize();
	public static final AdSize SIZE_1024x50 = new AdSize();
	public static final AdSize SIZE_300x250 = new AdSize();
	public static final AdSize SIZE_300x50 = new AdSize();
	public static final AdSize SIZE_320x50 = new AdSize();
	public static final AdSize SIZE_600x90 = new AdSize();
	public static final AdSize SIZE_728x90 = new AdSize();
}
