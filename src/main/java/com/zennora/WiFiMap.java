/*
 * Groups four public string-to-string maps that start empty. The class adds no entries or lookups;
 * callers fill and read them directly.
 */
package com.zennora;

import java.util.HashMap;

public class WiFiMap
{
    public WiFiMap()
    {
    }
	
    public HashMap<String, String> chMap = new HashMap<String, String>();
    public HashMap<String, String> encMap = new HashMap<String, String>();
    public HashMap<String, String> modeMap = new HashMap<String, String>();
    public HashMap<String, String> strengthMap = new HashMap<String, String>();
}
