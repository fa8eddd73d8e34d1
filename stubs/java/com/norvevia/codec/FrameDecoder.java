// Stand-in helper for the maker's decoder library (com.norvevia.codec) and the FFMPEG library
// (ntut.ntil.ffmpeg): decodes an H.264 (Annex B) stream with org.jcodec and returns its pictures as
// RGBA or RGB565 bytes.
package com.norvevia.codec;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

public class FrameDecoder {
	private final H264Decoder decoder = new H264Decoder();
	private byte[][] planes;
	public int width, height;

	/** RGB picture (jcodec bytes, value - 128) of one access unit, or null until SPS, PPS and an IDR have come. */
	private Picture decode(byte[] data, int len) {
		try {
			ByteBuffer bb = ByteBuffer.wrap(data, 0, len);
			if (planes == null) {
				VideoCodecMeta meta = decoder.getCodecMeta(bb.duplicate());
				if (meta == null)
					return null;
				int w = (meta.getSize().getWidth() + 15) & ~15, h = (meta.getSize().getHeight() + 15) & ~15;
				planes = Picture.create(w, h, ColorSpace.YUV420J).getData();
			}
			Picture yuv = decoder.decodeFrame(bb, planes);
			if (yuv == null)
				return null;
			Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
			width = yuv.getCroppedWidth();
			height = yuv.getCroppedHeight();
			return rgb;
		} catch (RuntimeException e) {
			// A P frame before the first IDR, or a broken frame: no picture.
			return null;
		}
	}

	public byte[] decodeRGBA(byte[] data, int len) {
		Picture p = decode(data, len);
		if (p == null)
			return null;
		byte[] src = p.getPlaneData(0), out = new byte[width * height * 4];
		for (int y = 0, o = 0; y < height; y++)
			for (int x = 0, i = y * p.getWidth() * 3; x < width; x++, i += 3) {
				out[o++] = (byte) (src[i] + 128);
				out[o++] = (byte) (src[i + 1] + 128);
				out[o++] = (byte) (src[i + 2] + 128);
				out[o++] = (byte) 0xff;
			}
		return out;
	}

	/** RGB_565 as Bitmap.copyPixelsFromBuffer reads it: little-endian 16-bit pixels. */
	public byte[] decodeRGB565(byte[] data, int len) {
		Picture p = decode(data, len);
		if (p == null)
			return null;
		byte[] src = p.getPlaneData(0), out = new byte[width * height * 2];
		for (int y = 0, o = 0; y < height; y++)
			for (int x = 0, i = y * p.getWidth() * 3; x < width; x++, i += 3) {
				int v = ((src[i] + 128) >> 3) << 11 | ((src[i + 1] + 128) >> 2) << 5 | (src[i + 2] + 128) >> 3;
				out[o++] = (byte) v;
				out[o++] = (byte) (v >> 8);
			}
		return out;
	}
}
