package com.norvevia.c2c;

/**
 * The way a command travels: getChannel() is 1 for RTP, 2 for the protocol, 3 for the protocol
 * over an existing connection.
 */
public abstract class C2CChannel {

    public abstract int getChannel();
}
