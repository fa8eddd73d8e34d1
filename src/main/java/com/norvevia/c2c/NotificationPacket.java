package com.norvevia.c2c;

/**
 * A notification pushed by a peer: the line it came on, the peer's id and the message.
 */
public class NotificationPacket {

    private final int line;
    private final String remoteUid;
    private final String message;

    public NotificationPacket( int line, String remoteUid, String message ) {
        this.line = line;
        this.remoteUid = remoteUid;
        this.message = message;
    }
}
