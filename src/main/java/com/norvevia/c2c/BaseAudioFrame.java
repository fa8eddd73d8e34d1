/*
 * Adds nothing to MediaFrame; its class alone tells an audio frame from a BaseVideoFrame.
 */
package com.norvevia.c2c;

/**
 * An audio frame.
 */
public class BaseAudioFrame extends MediaFrame {

    public BaseAudioFrame( int line, byte[] data, int length, PayloadType payloadType, int timestamp, int frameId ) {
        super( line, data, length, payloadType, timestamp, frameId );
    }
}
