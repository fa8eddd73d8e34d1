package com.norvevia.c2c;

/**
 * A command; getCommandStructure() is 1 for a string command, 2 for a byte array command.
 */
public abstract class C2CCommand {

    private int commandType;

    public abstract int getCommandStructure();

    /**
     * The type the library gave the command (e.g. C2CHandle.RTP_COMMAND_MESSAGE or _ACK).
     */
    public void setCommandType( int type ) {
        commandType = type;
    }
}
