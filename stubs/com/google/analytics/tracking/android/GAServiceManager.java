/*
 * Part of the analytics replacement: the service manager that the crash reporter is built with.
 * Hits are logged at once, so it has nothing to dispatch.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager
{
	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance()
	{
		return instance;
	}
}
