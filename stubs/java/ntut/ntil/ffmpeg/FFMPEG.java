// Stand-in for the FFMPEG decoder library (ntut.ntil.ffmpeg.FFMPEG): decodes the H.264 frames the
// SIP client pushes (org.jcodec, through com.norvevia.codec.FrameDecoder) and hands each picture to
// the listener as RGB_565.
package ntut.ntil.ffmpeg;

import com.norvevia.codec.FrameDecoder;

public class FFMPEG {
	private FFMPEGListener listener;
	private FrameDecoder decoder;
	private boolean first;

	public void setOnFFMPEGListener(FFMPEGListener listener) {
		this.listener = listener;
	}

	public synchronized int CFFMPEGInitial() {
		decoder = new FrameDecoder();
		first = true;
		return 0;
	}

	/** Returns -1 before CFFMPEGInitial or while the data gives no picture (no IDR yet). */
	public int CFFMPEGVideoDecoder(byte[] data, int len, int payloadType, int codec, int width, int height) {
		byte[] rgb;
		int init;
		FrameDecoder d;
		synchronized (this) {
			d = decoder;
			if (d == null || (rgb = d.decodeRGB565(data, len)) == null)
				return -1;
			init = first ? 1 : 0;
			first = false;
		}
		FFMPEGListener l = listener;
		if (l != null)
			l.JPushVideo(rgb, rgb.length, d.width, d.height, init);
		return 0;
	}
}
