/*
 * Stand-in for the C2C cloud's register of HD (type-2) cameras: each camera's state, read from
 * stubs/c2c-cameras.txt (or the file named by the system property "c2c.cameras"). Other
 * stand-ins (e.g. the camera's web server) reach the same state here.
 */
package com.norvevia.c2c.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Cameras {

    private static final Map<String, Camera> cameras = new LinkedHashMap<>();

    static {
        reload();
    }

    private Cameras() {
    }

    /** Reads the file again, dropping every change made since. */
    public static synchronized void reload() {
        cameras.clear();
        try {
            for ( String l : Files.readAllLines( Paths.get( System.getProperty( "c2c.cameras", "stubs/c2c-cameras.txt" ) ) ) ) {
                if ( !l.isEmpty() && !l.startsWith( "#" ) ) {
                    Camera c = new Camera( l );
                    cameras.put( c.id, c );
                }
            }
        } catch ( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /** The camera addressed by a peer id: the part before '@', whatever follows it. */
    public static synchronized Camera get( String peerId ) {
        int at = peerId == null ? -1 : peerId.indexOf( '@' );
        return cameras.get( at < 0 ? peerId : peerId.substring( 0, at ) );
    }
}
