package com.cynonix;

/**
 * One received video frame, as HDViewer queues it for decoding.
 */
public class VdoInfo {
	public int line, len, frame_type, payload_type, timestamp, frame_id, fps;
	public byte[] buf;

	public void setVdoInfo(int line, byte[] buf, int len, int frameType, int payloadType, int timestamp, int frameId, int fps) {
		this.line = line;
		this.buf = buf;
		this.len = len;
		this.frame_type = frameType;
		this.payload_type = payloadType;
		this.timestamp = timestamp;
		this.frame_id = frameId;
		this.fps = fps;
	}
}
