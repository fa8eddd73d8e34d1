package com.zennora;

public abstract interface ConnectivityHelper
{
    /**
     * In ConnectivityReceiver, isWifi is true only when the active network is Wi-Fi.
     */
    public void connectivityCallback(boolean isWifi);
}
