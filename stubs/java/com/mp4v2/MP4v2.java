// Stand-in for the mp4v2 MP4 writer library (com.mp4v2.MP4v2): muxes the camera's H.264 (Annex B,
// from the first IDR) and AAC (ADTS) frames into an MP4 file with org.jcodec's MP4 muxer.
package com.mp4v2;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

public class MP4v2 {
	private SeekableByteChannel ch;
	private MP4Muxer muxer;
	private MuxerTrack video, audio;
	private int fps, sampleRate;
	private long vFrames, aFrames;

	public MP4v2(Context context) {
	}

	/** Opens path for width x height video at fps frames a second and AAC audio at sampleRate; 0 when open. */
	public synchronized int mp4Init(String path, int width, int height, int fps, int profile, int sampleRate) {
		try {
			ch = NIOUtils.writableChannel(new File(path));
			muxer = MP4Muxer.createMP4MuxerToChannel(ch);
			video = muxer.addVideoTrack(Codec.H264,
					VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
			audio = null;
			this.fps = fps > 0 ? fps : 15;
			this.sampleRate = sampleRate;
			vFrames = aFrames = 0;
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			muxer = null;
			return -1;
		}
	}

	/** Frames before the first IDR (isKey 1) are dropped: a player can't start on them. */
	public synchronized int mp4packVideo(byte[] buf, int len, int isKey, int profile) {
		if (muxer == null || (vFrames == 0 && isKey != 1))
			return -1;
		try {
			video.addFrame(Packet.createPacket(ByteBuffer.wrap(buf, 0, len).slice(), vFrames, fps, 1, vFrames,
					isKey == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
			vFrames++;
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** One AAC frame with its ADTS header (1024 samples). */
	public synchronized int mp4packAudio(byte[] buf, int len) {
		if (muxer == null)
			return -1;
		try {
			if (audio == null)
				audio = muxer.addAudioTrack(Codec.AAC, AudioCodecMeta.createAudioCodecMeta("mp4a", 16, 1,
						sampleRate, java.nio.ByteOrder.LITTLE_ENDIAN, false, null, null));
			audio.addFrame(Packet.createPacket(ByteBuffer.wrap(buf, 0, len).slice(), aFrames * 1024, sampleRate, 1024,
					aFrames, Packet.FrameType.KEY, null));
			aFrames++;
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public synchronized int mp4Close() {
		if (muxer == null)
			return -1;
		try {
			muxer.finish();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			NIOUtils.closeQuietly(ch);
			muxer = null;
		}
	}
}
