/*
 * Shared constants: the message codes WiFiTool posts to its handler, and TIMEOUT, the 20000 ms
 * delay before the connection check fires.
 */
package com.zennora;

public interface WiFiStatus
{
    public static final int TIMEOUT = 20000;
    public static final int CONNECT_IPCAM0_DONE = 20;
    public static final int CONNECT_ROUTER_DONE = 21;
    public static final int CONNECT_IPCAM_DONE = 22;
    public static final int CONNECT_TIMEOUT = 23;
    public static final int CONNECT_ROUTER2_DONE = 24;

}
