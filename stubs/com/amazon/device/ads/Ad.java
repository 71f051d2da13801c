/*
 * Stand-in for the Amazon ad handed to listener events.
 */
package com.amazon.device.ads;

public interface Ad
{
}
