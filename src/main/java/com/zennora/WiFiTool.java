/*
 * Handles the phone-side Wi-Fi steps of a configuration flow. It joins a network by name and key,
 * uses a one-shot timer to check whether Wi-Fi came up, and builds an HTTP form POST carrying
 * network settings. Progress is posted as WiFiStatus codes to the handler given to the
 * two-argument constructor. mConfigState, a public field also read by ConnectionReceiver, chooses
 * which code a connection event yields. connectToWifi starts the timer, which posts
 * CONNECT_TIMEOUT unless Wi-Fi is connected or connecting.
 */
package com.zennora;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WiFiTool
{
    private static final String TAG = "WiFiTool";
    /**
     * Base64 of the auth string last passed to getCMDMsg, used in its Authorization header.
     */
    String auth;
    Context mCtx;
    public WifiManager mWM;
    /**
     * Null when no check is pending; replaced and cleared under this object's lock.
     */
    private Timer timerNetConnect = null;
    public ConfigState mConfigState = ConfigState.WAIT_INPUT;
    /**
     * Set only by the two-argument constructor; with the other constructor nothing that posts a
     * message may run.
     */
    private Handler mHdr;

    public enum ConfigState {
        WAIT_INPUT,
        CONN_IPCAM0,
        INPUT_VERIFY,
        CONN_IPCAM,
        WAIT_CONFIG_CMD_ACK,
        WAIT_CONFIG_RESULT,
        CONFIG_DONE
    }

    public class TimerTaskConn  extends TimerTask {

        /**
         * Runs once, WiFiStatus.TIMEOUT ms after startNetTimer. It posts CONNECT_TIMEOUT if Wi-Fi
         * is neither connected nor connecting; otherwise it cancels the timer. After a timeout is
         * posted, the timer stays referenced until the next stop or start.
         */
        public void run() {
            if (!isOnline()){
                sendMsgToActivity(WiFiStatus.CONNECT_TIMEOUT);
            }
            else{
                if(timerNetConnect != null){
                    stopNetTimer();
                }
            }
        }
    };


    public WiFiTool(Context ctx)
    {
        mCtx = ctx;

        if(mWM == null)
            mWM = (WifiManager)mCtx.getSystemService(Context.WIFI_SERVICE);
    }

    public WiFiTool(Context ctx, Handler hdr) {
        mCtx = ctx;
        mHdr = hdr;
        mWM = (WifiManager)mCtx.getSystemService(Context.WIFI_SERVICE);
    };

    public synchronized void startNetTimer() {
        // Cancels any pending timer first, so only one check is scheduled at a time and a restart
        // resets the 20000 ms wait.
        if (timerNetConnect != null) {
            stopNetTimer();
        }
        timerNetConnect = new Timer(true);
        timerNetConnect.schedule(new TimerTaskConn(), WiFiStatus.TIMEOUT);
    }

    public synchronized void stopNetTimer() {
        if (timerNetConnect != null) {
            timerNetConnect.cancel();
            timerNetConnect = null;
        }
    }

    private void sendMsgToActivity(int sendType)
    {
        // The message carries only the what code, with no arguments or object.
        Message message = new Message();
        message.what = sendType;
        mHdr.sendMessage(message);
    }

    /**
     * Maps the current state to a code: CONN_IPCAM0 to CONNECT_IPCAM0_DONE, INPUT_VERIFY to
     * CONNECT_ROUTER_DONE, CONN_IPCAM to CONNECT_IPCAM_DONE, and WAIT_CONFIG_RESULT to
     * CONNECT_ROUTER2_DONE. Other states post nothing, and the state is only read here, never
     * advanced.
     */
    public void notifyTargetConnected(){
        if(mConfigState == ConfigState.CONN_IPCAM0)
        {
            sendMsgToActivity(WiFiStatus.CONNECT_IPCAM0_DONE);
        }
        else if(mConfigState == ConfigState.INPUT_VERIFY){
            sendMsgToActivity(WiFiStatus.CONNECT_ROUTER_DONE);
        }
        else if(mConfigState == ConfigState.CONN_IPCAM){
            WifiInfo wifiInfo = mWM.getConnectionInfo();
            // Any non-null SSID qualifies; it is not compared with a camera name.
            if(wifiInfo.getSSID() != null)
            {
                sendMsgToActivity(WiFiStatus.CONNECT_IPCAM_DONE);
            }

        }
        else if (mConfigState == ConfigState.WAIT_CONFIG_RESULT){
            sendMsgToActivity(WiFiStatus.CONNECT_ROUTER2_DONE);
        }
    }
    public WifiConfiguration connectToWifi(String ssid, String pass, String mode, String enc)
    {
       // The timer starts before the network is added, so the 20000 ms window covers the add
       // retries as well as the association.
       startNetTimer();
       mWM = (WifiManager)mCtx.getSystemService(Context.WIFI_SERVICE);
       WifiConfiguration wifiConf = null;
       List<WifiConfiguration> configs = mWM.getConfiguredNetworks();
       // The list is null while Wi-Fi is off; then a new entry is made.
       if (configs != null) {
           for (WifiConfiguration config : configs) {
               // Saved SSIDs are held in double quotes, so the name is wrapped before comparing;
               // for example, Home matches a stored "Home". The first match is reused and its
               // fields are overwritten below.
               if(config.SSID.equals("\""+ssid+"\"")){
                    wifiConf = config;
                    break;
               }
           }
       }
       if(wifiConf == null){
           wifiConf =new WifiConfiguration();

       }
       int res = -1;

       wifiConf.SSID = "\""+ssid+"\"";

       // enc is checked before mode. The WEP key goes into slot 0 in quotes, which marks it as an
       // ASCII key.
       if(enc.contains("WEP")) {
           wifiConf.wepKeys[0] = "\"" + pass + "\"";
           wifiConf.wepTxKeyIndex = 0;
           wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
           wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
       }
       else
       {
           // WPA2 is tested before WPA because any mode containing WPA2 also contains WPA. Plain
           // WPA sets only the quoted key.
           if(mode.contains("WPA2")) {
               wifiConf.preSharedKey = "\"" + pass + "\"";
               wifiConf.status = WifiConfiguration.Status.ENABLED;
               wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
               wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
               wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
               wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
               wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
               wifiConf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
           }
           else if(mode.contains("WPA")) {
               wifiConf.preSharedKey = "\"" + pass + "\"";
           }
           else{
               // Any other mode is treated as an open network with no key management.
               wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
           }

       }

        // addNetwork returns -1 on failure. The add is retried up to five more times 500 ms apart,
        // so this call can block for about 2.5 s.
        res = mWM.addNetwork(wifiConf);
        int count = 0;
        while(res == -1 && count < 5)
        {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
            res = mWM.addNetwork(wifiConf);
        }
        // Only a valid network id is saved and enabled. Passing true to enableNetwork disables the
        // other networks, so the device moves to this one. The configuration is returned whether
        // or not it was added.
        if (res >= 0)
        {
            mWM.saveConfiguration();
            mWM.enableNetwork(res, true);
        }
        return wifiConf;
    }

    public String getCurrentSsid() {
        WifiInfo wifiInfo = mWM.getConnectionInfo();
        // The placeholder is returned only when getConnectionInfo gives null.
        return (wifiInfo == null) ? "<unknown ssid>" : wifiInfo.getSSID();
    }

    public boolean isWifiEnable(){
        boolean isOpen = false;
        if(mWM != null){
            isOpen = mWM.isWifiEnabled();
        }
        return isOpen;

    }

    /**
     * Looks the manager up again if it is null. The result says whether the enable request was
     * accepted, not whether Wi-Fi is already on.
     */
    public boolean enableWifi(){
        boolean enable;
        if(mWM != null){
            enable = mWM.setWifiEnabled(true);
        }
        else{
            mWM = (WifiManager)mCtx.getSystemService(Context.WIFI_SERVICE);
            enable = mWM.setWifiEnabled(true);
        }

        return enable;
    }

    private boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // Mobile data alone does not count; the active network must be Wi-Fi and connected or
        // connecting.
        if(nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_WIFI && nInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }

    public void resetConfigState(){
        mConfigState = ConfigState.WAIT_INPUT;
    }

    /**
     * Builds one raw HTTP request string: headers with Basic authorization, followed by a form
     * body whose layout depends on enc. None of the arguments may be null, and ch must be a
     * decimal integer.
     */
    public String getCMDMsg(String ssid, String pw, String mode, String enc, String ch, String auth )
    {

        this.auth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

        // Narrows mode: anything containing WPA2PSK becomes WPA2PSK, and any other WPA value
        // becomes WPAPSK. For example, WPA1PSKWPA2PSK gives WPA2PSK, while WPA2 without PSK gives
        // WPAPSK.
        if(mode.contains("WPA")){

            if(mode.contains("WPA2PSK")){
                mode = "WPA2PSK";
            }
            else {
                mode = "WPAPSK";
            }
        }

        // AES is checked first, so a value naming both, such as TKIPAES, becomes AES. A value with
        // neither passes through unchanged, which is how WEP and NONE reach the checks below.
        if(enc.contains("AES")) {
            enc = "AES";
        }else if(enc.contains("TKIP")){
            enc = "TKIP";
        }

        // The parsed value is discarded; the call only makes a non-numeric channel throw
        // NumberFormatException before anything is built.
        Integer.valueOf(ch);
        // Form-encodes name and key so that characters such as & and = cannot split the body; for
        // example, a b&c becomes a+b%26c.
        ssid = formEncode(ssid);
        pw = formEncode(pw);

        String body;
        // WEP puts the same key in all four slots with SHARED mode. NONE sends no key, with OPEN
        // mode. Any other enc sends the key as apcli_wpapsk with the narrowed mode.
        if(enc.equals("WEP"))
        {
            body = "selectedSSID="+ssid+"&apcli_default_key=1&" +
                    "apcli_key1="+pw+"&apcli_key1type=1&" +
                    "apcli_key2="+pw+"&apcli_key2type=1&" +
                    "apcli_key3="+pw+"&apcli_key3type=1&" +
                    "apcli_key4="+pw+"&apcli_key4type=1&" +
                    "connectedssid=Apply&" +
                    "apcli_ssid="+ssid+"&" +
                    "apcli_bssid=&" +
                    "apcli_mode=SHARED&" +
                    "apcli_enc="+enc+"&apcli_channel="+ch;

        }
        else if(enc.equals("NONE"))
        {
            body = "selectedSSID="+ssid+"&"+
                    "apcli_key1type=1&" +
                    "apcli_key2type=1&" +
                    "apcli_key3type=1&" +
                    "apcli_key4type=1&" +
                    "connectedssid=Apply&" +
                    "apcli_ssid="+ssid+"&" +
                    "apcli_bssid=&" +
                    "apcli_mode=OPEN&" +
                    "apcli_enc="+enc+"&apcli_channel="+ch;
        }
        else
        {
            body = "selectedSSID="+ssid+"&" +
                    "apcli_wpapsk="+pw+"&" +
                    "apcli_key1type=1&" +
                    "apcli_key2type=1&" +
                    "apcli_key3type=1&" +
                    "apcli_key4type=1&" +
                    "connectedssid=Apply&" +
                    "apcli_ssid="+ssid+"&" +
                    "apcli_bssid=&" +
                    "apcli_mode="+mode+"&" +
                    "apcli_enc="+enc+"&apcli_channel="+ch;
        }

        // Content-Length of the form body
        int nlen = body.length();
        // Content-Length is the body's char count. It equals the byte count only while mode, enc
        // and ch, which are inserted unencoded, are ASCII. The headers end with a blank line
        // before the body.
        String cmd = "POST /goform/wirelessApcli HTTP/1.1\r\nAccept: text/html, application/xhtml+xml, */*\r\nReferer: 'http://10.10.10.254/wireless/apcli.asp'\r\nAccept-Language: zh-TW\r\nUser-Agent: Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)\r\n" +
                "Content-Type: application/x-www-form-urlencoded\r\nAccept-Encoding: gzip, deflate\r\n" +
                "Host: 10.10.10.254\r\nContent-Length: "+Integer.toString(nlen)+"\r\nConnection: Keep-Alive\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Authorization: Basic "+this.auth +"\r\n\r\n";
        cmd += body;

        return cmd;

    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception is not
     * expected and is rethrown unchecked.
     */
    private static String formEncode(String value)
    {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
