/*
 * Groups shared string key names into two nested interfaces, so callers reference constants
 * instead of repeating the literal text.
 */
package com.config;

public class GlobalValue
{
	public static interface RegAccount
	{
		String REG_ACCOUNT		= "REG_ACCOUNT";
		String REG_ACCOUNT_STATA		= "REG_ACCOUNT_STATA";
	}

	public static interface KEY_WD
	{
		String Account	= "Account";
		String CameraID	= "CameraID";
		String Describe = "Describe";
		String FromLive	= "FromLive";
		String HasSiren	= "HasSiren";
		String Intranet	= "Intranet";
		String Location	= "Location";
		String NewFPS	= "NewFPS";
		String Password	= "Password";
		String Profile	= "Profile";
	}	
}
