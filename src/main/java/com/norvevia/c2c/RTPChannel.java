package com.norvevia.c2c;

/**
 * The RTP channel of a live line.
 */
public class RTPChannel extends C2CChannel {

    private final int line;

    public RTPChannel( int line ) {
        this.line = line;
    }

    public int getLine() {
        return line;
    }

    @Override
    public int getChannel() {
        return 1;
    }
}
