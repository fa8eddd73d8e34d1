package com.zennora;

import android.net.wifi.ScanResult;

import java.util.List;

public abstract interface WiFiScanHelper
{
    /**
     * results is exactly what WifiManager.getScanResults returned.
     */
    public void wifiScanCallback(List<ScanResult> results);
}
