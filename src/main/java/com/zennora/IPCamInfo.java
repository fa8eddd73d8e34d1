/*
 * Holds a camera network name with an AP_ prefix; for example, 1234 becomes AP_1234.
 */
package com.zennora;

public class IPCamInfo
{

    private String CamSSID;
    public IPCamInfo(String camSSID)
    {
        CamSSID = "AP_"+camSSID;
    }
    public String getCamSSID()
    {
        return CamSSID;
    }
    public String toString()
    {
        return CamSSID;
    }
}
