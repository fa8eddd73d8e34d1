// Stand-in for the maker's decoder library (com.norvevia.codec): receives each decoded picture.
package com.norvevia.codec;

public interface VideoCallback {
	/** rgba holds w * h * 4 bytes, R G B A per pixel. */
	void onVideoDecoded(int line, byte[] rgba, int len, int w, int h, VideoInfo info);
}
