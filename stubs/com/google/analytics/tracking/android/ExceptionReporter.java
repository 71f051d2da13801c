/*
 * Part of the analytics replacement: reports an uncaught exception as an exception hit through
 * its tracker, then hands the exception to the handler that was there before.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler
{
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler previous;

	/**
	 * This stub ignores the service manager and context, unlike the library's reporter, which uses
	 * both.
	 */
	public ExceptionReporter( Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler previous, Context context )
	{
		this.tracker = tracker;
		this.previous = previous;
	}

	@Override
	public void uncaughtException( Thread thread, Throwable e )
	{
		tracker.send( new MapBuilder().set( "&t", "exception" )
				.set( "&exd", e.getClass().getSimpleName() + " (@" + thread.getName() + ")" )
				.set( "&exf", "1" ).build() );
		if( previous != null )
			previous.uncaughtException( thread, e );
	}
}
