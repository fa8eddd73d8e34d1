package com.talsalio;

public class Speex
{
    /**
     * A missing library is only logged here; the native methods then throw UnsatisfiedLinkError
     * when called.
     */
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

    public native short[] process(int mode, short[] bin, int binOfs);

    public native int init(int sampleRate, int encodeQuality, int decodeQuality, int controlQuality);

    public native int destroy();
}
