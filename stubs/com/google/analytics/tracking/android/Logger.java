/*
 * Part of the analytics replacement: the library's logger. Hits are always logged, whatever the
 * level.
 */
package com.google.analytics.tracking.android;

public class Logger
{
	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	/**
	 * Ignored here; the library filters its own logging by this level.
	 */
	public void setLogLevel( LogLevel level )
	{
	}
}
