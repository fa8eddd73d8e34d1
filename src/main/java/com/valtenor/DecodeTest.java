/*
 * Drives an H.264 MediaCodec decoder one frame at a time. initDecoder must run first: it creates
 * the decoder, configures it for 1280x720 without an output surface, starts it, and caches its
 * buffer arrays and BufferInfo. Each doDecode call copies one encoded frame into a free input
 * slot, then handles a single output event. releaseDecoder stops and frees the codec, after which
 * initDecoder is needed again.
 */
package com.valtenor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DecodeTest {
	private static final String TAG = "Decodetest";
	private static final int	FRAME_RATE = 15;			// 15fps
	private static final String MIME_TYPE = "video/avc";	// H.264 Advanced Video
	/**
	 * -1 marks a value not yet set by setParameters.
	 */
	private int mWidth = -1;
	private int mHeight = -1;
	private int mBitRate = -1;
	MediaCodec decoder = null;
	ByteBuffer[] decoderInputBuffers = null;
	ByteBuffer[] decoderOutputBuffers = null;
	MediaCodec.BufferInfo info;
	final int  TIMEOUT_USEC = 10000;
	final char sps[] = {};
	final char pps[] = {};
	byte header_sps[] = {};
	byte header_pps[] = {};
	Surface surface;

	public void initDecoder() {
		try {
			decoder = MediaCodec.createDecoderByType(MIME_TYPE);
			MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, 1280, 720);
			format.setByteBuffer("", ByteBuffer.wrap(header_sps));
	        format.setByteBuffer("", ByteBuffer.wrap(header_pps));
	        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 921600);
	        format.setInteger(MediaFormat.KEY_DURATION, 63446722);
			
	        decoder.configure(format, null, null, 0);
			decoder.start();
			// The indices returned by dequeueInputBuffer and dequeueOutputBuffer index into these
			// cached arrays.
			decoderInputBuffers = decoder.getInputBuffers();
			decoderOutputBuffers = decoder.getOutputBuffers();
			info = new MediaCodec.BufferInfo();
		} catch (IOException e) {
			// Rethrown unchecked, with the IOException kept as the cause.
			throw new IllegalStateException("no " + MIME_TYPE + " decoder", e);
		}
	}

	private static final int TEST_Y = 120;		// YUV 16 <= Y <= 235
	private static final int TEST_U = 160;		// YUV 16 <= U <= 240
	private static final int TEST_V = 200;		// YUV 16 <= V <= 240
	private static final int TEST_R0 = 0;		// 0..255
	private static final int TEST_G0 = 136;
	private static final int TEST_B0 = 0;
	private static final int TEST_R1 = 236;
	private static final int TEST_G1 = 50;
	private static final int TEST_B1 = 186;

	// Queues one input frame and handles at most one output event.
	public void doDecode(byte[] in) {
		ByteBuffer inputBuf;
		// Waits up to 10,000,000 µs (10 s) for a free slot; on timeout the index is negative and
		// the frame is not queued.
		int inputBufIndex = decoder.dequeueInputBuffer(10000000);
		
		if (inputBufIndex >= 0) {
			inputBuf = decoderInputBuffers[inputBufIndex];
			// clear resets position to 0 so put writes from the start; a frame larger than the
			// slot throws BufferOverflowException.
			inputBuf.clear();
			inputBuf.put(in, 0, in.length);
			decoder.queueInputBuffer(inputBufIndex, 0, in.length, 0 , 0);
		}
		// Waits up to 10,000 µs (10 ms), so a frame's output may only appear on a later call.
		int outIndex = decoder.dequeueOutputBuffer(info, 10000);
		switch(outIndex) {
		case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			// The cached array must be refreshed, or later output indices would read old buffers.
			decoderOutputBuffers = decoder.getOutputBuffers();
			Log.d(TAG, "<<< INFO_OUTPUT_BUFFERS_CHANGED");
			break;
		case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
			MediaFormat format = decoder.getOutputFormat();
			Log.d(TAG, "<<< New format " + decoder.getOutputFormat());
			break;
		case MediaCodec.INFO_TRY_AGAIN_LATER:
			Log.d(TAG, "<<< INFO_TRY_AGAIN_LATER");
			break;
		default:
			ByteBuffer buffer = decoderOutputBuffers[outIndex];
			Log.d(TAG, "<<< default: " + outIndex);
			// Returns the buffer to the codec; buffers that are never released leave it without
			// output slots.
			decoder.releaseOutputBuffer(outIndex, true);
			break;
		}
	}

	public void releaseDecoder() {
		if (decoder != null) {
			decoder.stop();
			decoder.release();
			// Nulled so that a second call does nothing.
			decoder = null;
		}
	}
	
	private void setParameters(int width, int height, int bitRate) {
		// Only warns: 1280x720 passes, while 1920x1080 warns because 1080 % 16 is 8; the values
		// are stored either way.
		if ((width % 16) != 0 || (height % 16) != 0) {
			Log.w(TAG, "WARNING: width or height not multiple of 16");
		}
		mWidth = width;
		mHeight = height;
		mBitRate = bitRate;		
	}
}
