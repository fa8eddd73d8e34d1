package com.zennora;

import android.net.wifi.ScanResult;

import java.util.List;

public abstract interface WiFiScanHelper
{
    /**
     * sresults is exactly what WifiManager.getScanResults returned.
     */
    public void wifiScanCallback(List<ScanResult> sresults);
}
