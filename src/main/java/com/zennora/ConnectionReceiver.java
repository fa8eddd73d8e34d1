/*
 * Reacts to broadcasts by checking the active network: when it is Wi-Fi and not DISCONNECTED, it
 * asks WiFiTool to report that the target network is connected. Repeat broadcasts are ignored
 * while WiFiTool.mConfigState stays the same, because the last state handled is kept in
 * currentState. WiFiTool decides which status message to post from that state.
 */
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
    WiFiTool mTool;
    /**
     * Starts null, so the first qualifying broadcast passes the inequality check whatever the
     * state is.
     */
    WiFiTool.ConfigState currentState;

    public ConnectionReceiver(Context ctx, WiFiTool w)
    {
        mCtx = ctx;
        mTool = w;

        if(mCM == null){
            mCM = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

    }

    public void onReceive(Context ctx, Intent intent)
    {
        // Reads the current active network rather than the intent extras, so any broadcast this
        // receiver is registered for triggers a fresh check.
        NetworkInfo networkInfo = mCM.getActiveNetworkInfo();
        if(networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && networkInfo.getDetailedState() != NetworkInfo.DetailedState.DISCONNECTED)
        {
            if(mTool.mWM != null)
            {
                // At most one notification per state: for example, two Wi-Fi broadcasts while in
                // CONN_IPCAM give one call.
                if(currentState != mTool.mConfigState)
                {
                    // All branches make the same call for CONN_IPCAM0, INPUT_VERIFY, CONN_IPCAM
                    // and WAIT_CONFIG_RESULT.
                    if((mTool.mConfigState == WiFiTool.ConfigState.CONN_IPCAM0) || (mTool.mConfigState == WiFiTool.ConfigState.INPUT_VERIFY))
                    {
                        mTool.notifyTargetConnected();
                    }
                    else if(mTool.mConfigState == WiFiTool.ConfigState.CONN_IPCAM)
                    {
                        mTool.notifyTargetConnected();
                    }
                    else if(mTool.mConfigState == WiFiTool.ConfigState.WAIT_CONFIG_RESULT){
                        mTool.notifyTargetConnected();
                    }
                    // Recorded for every new state, including ones that notify nothing, such as
                    // WAIT_INPUT. Returning to a state after another one notifies again.
                    currentState = mTool.mConfigState;
                }
            }
        }
    }
}
