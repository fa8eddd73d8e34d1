package com.interface_helper;

/**
 * Turns the picture of a video view upside down (true) or back (false).
 */
public interface ReverseHelper {
	void reverse(boolean isReverse);
}
