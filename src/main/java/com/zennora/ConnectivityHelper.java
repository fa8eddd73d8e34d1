package com.zennora;

public abstract interface ConnectivityHelper
{
    /**
     * In ConnectivityReceiver, target is true only when the active network is Wi-Fi.
     */
    public void connectivityCallback(boolean target);
}
