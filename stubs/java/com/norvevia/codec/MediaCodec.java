// Stand-in for the maker's decoder library (com.norvevia.codec.MediaCodec): one H.264 decoder per
// line (org.jcodec, through FrameDecoder); each decoded picture goes to the callback as RGBA.
package com.norvevia.codec;

import java.util.HashMap;
import java.util.Map;

public class MediaCodec {
	private static MediaCodec instance;
	private final Map<Integer, FrameDecoder> lines = new HashMap<>();
	private VideoCallback callback;

	public static synchronized MediaCodec getInstance() {
		if (instance == null)
			instance = new MediaCodec();
		return instance;
	}

	public synchronized void Initialize() {
		lines.clear();
	}

	public synchronized void Release() {
		lines.clear();
	}

	/** The picture's size comes from the stream itself, so the size arguments are not needed. */
	public synchronized int CreateVideoDecode(int line, int width, int height, int codecId, int profile) {
		lines.put(line, new FrameDecoder());
		return 0;
	}

	public synchronized int CloseVideoDecode(int line) {
		return lines.remove(line) != null ? 0 : -1;
	}

	public void setVideoCallback(VideoCallback callback) {
		this.callback = callback;
	}

	/** Returns -1 when the line has no decoder or the data gives no picture yet. */
	public int PushVideoDecodeData(int line, byte[] data, int len, VideoInfo info) {
		FrameDecoder d;
		byte[] rgba;
		synchronized (this) {
			d = lines.get(line);
			if (d == null || (rgba = d.decodeRGBA(data, len)) == null)
				return -1;
		}
		VideoCallback cb = callback;
		if (cb != null)
			cb.onVideoDecoded(line, rgba, rgba.length, d.width, d.height, info);
		return 0;
	}
}
