/*
 * Java bindings to native methods in the faac library, which is loaded once when the class
 * initializes. A load failure is only printed, so each native method then throws
 * UnsatisfiedLinkError when called.
 */
package com.sellalin;

public class FAACEncorder {
	public native int init(int sampleRateInHz, int channels);
	public native short[] pcmByteToShort(byte[] buffer);
	public native short[] resample(short[] inputBuffer);
	public native short[] preEmphize(short[] inputBuffer, int count);
	public native byte[] shortToByte(short[] inputBuffer);
	public native byte[] encode(short[] inputBuffer);
	public native int close();
	
	static {
		try {
	            System.loadLibrary("faac");
		} catch (UnsatisfiedLinkError e) {
	            e.printStackTrace();
		}
	}
}
