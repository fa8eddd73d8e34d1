package com.norvevia.c2c;

/**
 * What initialize( C2CInitInfo ) hands to the library: server, account, number of
 * lines and the buffer sizes.
 */
public class C2CInitInfo {

    public String serverAddr;
    public String regAccount;
    public C2CAVBufferSetup avBufferSetup;
    private final int maxLine;

    public C2CInitInfo( int maxLine ) {
        this.maxLine = maxLine;
    }

    public int getMaxLine() {
        return maxLine;
    }
}
