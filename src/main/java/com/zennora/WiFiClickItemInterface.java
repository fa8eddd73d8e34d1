/*
 * Callback interface: implementers receive the ssid of a clicked list entry.
 */
package com.zennora;

public interface WiFiClickItemInterface
{
    void clickItem(String ssid);
}
