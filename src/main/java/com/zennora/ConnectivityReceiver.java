/*
 * Turns every received broadcast into one flag for a ConnectivityHelper. The flag is true when an
 * active network exists and is Wi-Fi, and false otherwise, including when no network is active.
 */
package com.zennora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver
{
    private ConnectivityHelper helper;

    public ConnectivityReceiver(ConnectivityHelper h)
    {
        helper = h;
    }

    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // Only the network type is checked, not its connection state.
        if((netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI))
        {
            helper.connectivityCallback(true);
        }
        else
        {
            helper.connectivityCallback(false);
        }
    }
}
