package com.norvevia.c2c;

/**
 * The protocol channel to a peer: addressed by peer id and login (channel 2), or over the
 * connection of a line (channel 3) when it has one (line 0 or more).
 */
public class ProtocolChannel extends C2CChannel {

    private final int line;
    private final String peerId;
    private String loginAccount;
    private String loginPassword;

    public ProtocolChannel( int line, String peerId ) {
        this.line = line;
        this.peerId = peerId;
    }

    public ProtocolChannel( String peerId, String loginAccount, String loginPassword ) {
        this( -1, peerId );
        this.loginAccount = loginAccount;
        this.loginPassword = loginPassword;
    }

    public int getLine() {
        return line;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getLoginAccount() {
        return loginAccount;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    @Override
    public int getChannel() {
        return line < 0 ? 2 : 3;
    }
}
