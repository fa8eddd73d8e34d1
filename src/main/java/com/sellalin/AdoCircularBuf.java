/*
 * A fixed ring of number slots holding short arrays of one length; write stores the array
 * reference and read hands back the oldest one. Because a full write advances start, the ring
 * holds at most number - 1 entries.
 */
package com.sellalin;

public class AdoCircularBuf {
	int number, start, end, size;
	short[][] datas;
	static short[] data;
	public AdoCircularBuf(int size, int bufferSize) {
		start = 0;
		end = 0;
		number = size;
		this.size = bufferSize;
		datas = new short[number][this.size];
		data = null;
	}
	
	public void destroy() {
		start = 0;
		end = 0;
		for (int index = 0; index < number; index++) {
			datas[index] = null;
		}
		data = null;
		size = 0;
		System.gc();
	}

	public boolean isEmpty() {
		return (end == start);
	}
	public void restore() {
		start = 0;
		end = 0;
	}
	// Stores only buffers of the configured length; overwrites the oldest entry when full.
	public void write(short[] msgData) {
		if (msgData.length == size) {
			datas[end] = msgData;
			end = (end + 1) % number;
			// E.g. with number 3, the third write wraps end to 0, which meets start, so start
			// moves to 1 and the oldest entry is dropped.
			if (end == start) {
				start = (start + 1) % number;
			}
		}
	}	
	/**
	 * Precondition: isEmpty() is false; read itself advances start regardless.
	 */
	public short[] read() {
		data = datas[start];
		start = (start + 1) % number;
		return data;
	}
}
