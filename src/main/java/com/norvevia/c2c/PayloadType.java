/*
 * Enum of payload kinds, each holding the matching C2CHandle.PayloadType code; the code field and
 * getCode give the same value.
 */
package com.norvevia.c2c;

/**
 * One constant per C2CHandle.PayloadType code, plus UNKNOWN for a code that matches none.
 */
public enum PayloadType {
    JPG( C2CHandle.PayloadType.JPG ),
    JPEG( C2CHandle.PayloadType.JPEG ),
    MPEG4( C2CHandle.PayloadType.MPEG4 ),
    H263( C2CHandle.PayloadType.H263 ),
    H264( C2CHandle.PayloadType.H264 ),
    G711_U( C2CHandle.PayloadType.G711_U ),
    G711_A( C2CHandle.PayloadType.G711_A ),
    PCM_8K( C2CHandle.PayloadType.PCM_8K ),
    ADPCM( C2CHandle.PayloadType.ADPCM ),
    PCM_11K( C2CHandle.PayloadType.PCM_11K ),
    PCM_16K( C2CHandle.PayloadType.PCM_16K ),
    G711_16( C2CHandle.PayloadType.G711_16 ),
    ADPCM_11K( C2CHandle.PayloadType.ADPCM_11K ),
    ADPCM_16K( C2CHandle.PayloadType.ADPCM_16K ),
    G729( C2CHandle.PayloadType.G729 ),
    AAC( C2CHandle.PayloadType.AAC ),
    /**
     * UNKNOWN carries -1 instead of a library code, so a -1 read back means no constant matched.
     */
    UNKNOWN( -1 );

    public final int code;

    /**
     * Codes are fixed at construction; the ordinal order has no bearing on them.
     */
    PayloadType( int code ) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
