package com.norvevia.c2c;

/**
 * A media frame received on a line; the array is the one the library handed over, not a copy.
 */
public abstract class MediaFrame {

    private final int line;
    private final byte[] data;
    private final int length;
    private final PayloadType payloadType;
    private final int timestamp;
    private final int frameId;

    protected MediaFrame( int line, byte[] data, int length, PayloadType payloadType, int timestamp, int frameId ) {
        this.line = line;
        this.data = data;
        this.length = length;
        this.payloadType = payloadType;
        this.timestamp = timestamp;
        this.frameId = frameId;
    }

    public int getLine() {
        return line;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public PayloadType getPayloadType() {
        return payloadType;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getFrameId() {
        return frameId;
    }
}
