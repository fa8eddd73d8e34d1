package com.norvevia.c2c;

/**
 * A text command: its tag (the command name on RTP) and its content.
 */
public class StringCommand extends C2CCommand {

    private final String tag;
    private final String command;

    public StringCommand( String tag, String command ) {
        this.tag = tag;
        this.command = command;
    }

    public StringCommand( String command ) {
        this( null, command );
    }

    public String getTag() {
        return tag;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public int getCommandStructure() {
        return 1;
    }
}
