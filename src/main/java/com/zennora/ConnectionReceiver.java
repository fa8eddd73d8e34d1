package com.zennora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionReceiver extends BroadcastReceiver
{
    ConnectivityManager mCM = null;
    Context             mCtx = null;
    WiFiTool mWD;
    WiFiTool.ConfigState currentState;

    public ConnectionReceiver(Context ctx, WiFiTool w)
    {
        mCtx = ctx;
        mWD = w;

        if(mCM == null){
            mCM = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

    }

    public void onReceive(Context ctx, Intent intent)
    {
        NetworkInfo networkInfo = mCM.getActiveNetworkInfo();
        // Acts only on an active Wi-Fi network that is not fully disconnected. Mobile data or no
        // network at all is ignored.
        if(networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && networkInfo.getDetailedState() != NetworkInfo.DetailedState.DISCONNECTED)
        {
            if(mWD.mWM != null)
            {
                // currentState holds the last state seen, so repeated broadcasts in one config
                // state notify only once. Entering a new state notifies again.
                if(currentState != mWD.mConfigState)
                {
                    if((mWD.mConfigState == WiFiTool.ConfigState.CONN_IPCAM0) || (mWD.mConfigState == WiFiTool.ConfigState.INPUT_VERIFY))
                    {
                        mWD.notifyTargetConnected();
                    }
                    else if(mWD.mConfigState == WiFiTool.ConfigState.CONN_IPCAM)
                    {
                        mWD.notifyTargetConnected();
                    }
                    else if(mWD.mConfigState == WiFiTool.ConfigState.WAIT_CONFIG_RESULT){
                        mWD.notifyTargetConnected();
                    }
                    currentState = mWD.mConfigState;
                }
            }
        }
    }
}
