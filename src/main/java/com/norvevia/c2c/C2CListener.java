package com.norvevia.c2c;

/**
 * Receives what C2CHandle dispatches: events, commands and media frames.
 */
public abstract class C2CListener {

    protected abstract void receiveMessage( C2CEvent event );

    protected abstract void receiveCommand( C2CChannel channel, C2CCommand command );

    protected abstract void receiveVideo( MediaFrame frame );

    protected abstract void receiveAudio( MediaFrame frame );
}
