/*
 * Loads the native library speex at class initialization; the three methods run natively, and a
 * load failure is only printed.
 */
package com.talsalio;

public class Speex
{
    static
    {
        try
        {
            System.loadLibrary("speex");
        }
        catch (UnsatisfiedLinkError error)
        {
            error.printStackTrace();
        }
    }

    public native short[] process(int channel, short[] bin, int room);

    public native int init(int channels, int inRate, int outRate, int quality);

    public native int destroy();
}
