package com.cynonix;

/**
 * Commands of the SIP platform; M15Viewer only creates it.
 */
public class PlatformCommand {
}
