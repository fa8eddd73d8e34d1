package com.norvevia.c2c;

/**
 * A video frame; the frame type is one of C2CHandle.FRAME_TYPE_P, _I, _IDR.
 */
public class BaseVideoFrame extends MediaFrame {

    private final int frameType;
    private final int fps;

    public BaseVideoFrame( int line, byte[] data, int length, int frameType, PayloadType payloadType,
                           int timestamp, int frameId, int fps ) {
        super( line, data, length, payloadType, timestamp, frameId );
        this.frameType = frameType;
        this.fps = fps;
    }

    public int getFrameType() {
        return frameType;
    }

    public int getFPS() {
        return fps;
    }
}
