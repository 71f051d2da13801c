/*
 * Stand-in for the Amazon ad targeting options; no targeting is set.
 */
package com.amazon.device.ads;

public class AdTargetingOptions
{
}
