// Stand-in for the maker's decoder library (com.norvevia.codec): what the caller knows of a frame.
package com.norvevia.codec;

public class VideoInfo {
	public int nFrameRate;
	public int nFrameSeq;
	public int nFrameType;
	public int nPayloadType;
	public int uTimeStamp;
}
