/*
 * Four buffer limits for the library, fixed at construction and only read afterwards; C2CInitInfo
 * carries one as avBufferSetup.
 */
package com.norvevia.c2c;

/**
 * Sizes of the library's audio and video buffers.
 */
public class C2CAVBufferSetup {

    private final int maxVideoFrames;
    private final int maxVideoSize;
    private final int maxAudioFrames;
    private final int maxAudioSize;

    /**
     * All four arguments are int, so their order matters: video frame count, video size, audio
     * frame count, audio size.
     */
    public C2CAVBufferSetup( int maxVideoFrames, int maxVideoSize, int maxAudioFrames, int maxAudioSize ) {
        this.maxVideoFrames = maxVideoFrames;
        this.maxVideoSize = maxVideoSize;
        this.maxAudioFrames = maxAudioFrames;
        this.maxAudioSize = maxAudioSize;
    }

    public int getMaxVideoFrames() {
        return maxVideoFrames;
    }

    public int getMaxVideoSize() {
        return maxVideoSize;
    }

    public int getMaxAudioFrames() {
        return maxAudioFrames;
    }

    public int getMaxAudioSize() {
        return maxAudioSize;
    }
}
