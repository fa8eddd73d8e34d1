/*
 * On each broadcast, reads the Wi-Fi manager's latest scan results and passes them unchanged to a
 * WiFiScanHelper. The manager is looked up once, from the construction context.
 */
package com.zennora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class ScanResultReceiver extends BroadcastReceiver
{
    private Context              mCtx = null;
    private WifiManager          mWM = null;
    private WiFiScanHelper helper;

    public ScanResultReceiver(Context ctx, WiFiScanHelper h)
    {
        mCtx = ctx;
        mWM = (WifiManager)mCtx.getSystemService(Context.WIFI_SERVICE);
        helper = h;
    }

    public void onReceive(Context ctx, Intent intent)
    {
        // The list comes from the manager, not from the intent, so it reflects the latest scan
        // when the broadcast arrives.
        List<ScanResult> results = mWM.getScanResults();
        helper.wifiScanCallback(results);
    }
}
