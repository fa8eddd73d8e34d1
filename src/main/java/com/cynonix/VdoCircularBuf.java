package com.cynonix;

import java.util.Arrays;

/**
 * Ring of video frames between the receiving and the decoding thread; when full, the oldest frame
 * is overwritten.
 */
public class VdoCircularBuf {
	int number, start, end;
	VdoInfo[] datas;

	public VdoCircularBuf(int size) {
		number = size;
		datas = new VdoInfo[number];
	}

	public synchronized void destroy() {
		start = 0;
		end = 0;
		Arrays.fill(datas, null);
	}

	public synchronized boolean isEmpty() {
		return (end == start);
	}

	public synchronized void restore() {
		start = 0;
		end = 0;
	}

	// The caller reuses its VdoInfo and frame buffer, so the frame is copied.
	public synchronized void write(VdoInfo vdo) {
		VdoInfo copy = new VdoInfo();
		copy.setVdoInfo(vdo.line, Arrays.copyOf(vdo.buf, vdo.len), vdo.len, vdo.frame_type,
				vdo.payload_type, vdo.timestamp, vdo.frame_id, vdo.fps);
		datas[end] = copy;
		end = (end + 1) % number;
		if (end == start) {
			start = (start + 1) % number;
		}
	}

	public synchronized VdoInfo read() {
		VdoInfo data = datas[start];
		start = (start + 1) % number;
		return data;
	}
}
