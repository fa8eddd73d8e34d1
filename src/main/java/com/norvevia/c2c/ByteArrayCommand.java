/*
 * A command that keeps the array and length exactly as given, with no copy, plus a data type.
 */
package com.norvevia.c2c;

/**
 * A byte array command with its data type.
 */
public class ByteArrayCommand extends C2CCommand {

    private final int dataType;
    private final byte[] data;
    private final int length;

    /**
     * type is stored through C2CCommand's setCommandType.
     */
    public ByteArrayCommand( int type, int dataType, byte[] data, int length ) {
        setCommandType( type );
        this.dataType = dataType;
        this.data = data;
        this.length = length;
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    /**
     * 2 is C2CCommand's code for a byte array command.
     */
    @Override
    public int getCommandStructure() {
        return 2;
    }
}
