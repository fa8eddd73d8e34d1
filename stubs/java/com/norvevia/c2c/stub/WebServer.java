/*
 * Stand-in for an HD camera's own web server (port 80 of its access point, 10.10.10.254): it
 * listens on loopback and serves the router form POST /goform/wirelessApcli behind Basic login as
 * the camera's web account. The camera joins the router named by apcli_ssid when it sees that
 * network and the key fits; its status (through the C2C stand-in) turns online on it. A wrong
 * key leaves the camera off every router.
 */
package com.norvevia.c2c.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class WebServer implements AutoCloseable {

    private final String cameraId;
    private final ServerSocket server;

    /** Serves the camera with this id on a free loopback port. */
    public WebServer( String cameraId ) throws IOException {
        this.cameraId = cameraId;
        server = new ServerSocket( 0, 4, InetAddress.getLoopbackAddress() );
        Thread t = new Thread( this::accept, "camera-web" );
        t.setDaemon( true );
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while ( !server.isClosed() ) {
            try {
                Socket s = server.accept();
                Thread t = new Thread( () -> serve( s ), "camera-web-client" );
                t.setDaemon( true );
                t.start();
            } catch ( IOException e ) {
                return;
            }
        }
    }

    /** One connection: requests one after another (keep-alive) until the client closes it. */
    private void serve( Socket s ) {
        try ( Socket sock = s ) {
            BufferedReader in = new BufferedReader( new InputStreamReader( sock.getInputStream(), StandardCharsets.ISO_8859_1 ) );
            OutputStream out = sock.getOutputStream();
            String line;
            while ( ( line = in.readLine() ) != null ) {
                if ( line.isEmpty() ) continue;
                String[] request = line.split( " " );
                Map<String, String> headers = new HashMap<>();
                while ( ( line = in.readLine() ) != null && !line.isEmpty() ) {
                    int c = line.indexOf( ':' );
                    if ( c > 0 ) headers.put( line.substring( 0, c ).trim().toLowerCase(), line.substring( c + 1 ).trim() );
                }
                char[] body = new char[Integer.parseInt( headers.getOrDefault( "content-length", "0" ) )];
                for ( int n = 0, r; n < body.length; n += r ) {
                    if ( ( r = in.read( body, n, body.length - n ) ) < 0 ) return;
                }
                String status = handle( request, headers.get( "authorization" ), new String( body ) );
                out.write( ( "HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
                out.flush();
            }
        } catch ( IOException e ) {
            // the client went away
        }
    }

    private String handle( String[] request, String auth, String body ) throws UnsupportedEncodingException {
        if ( request.length < 2 || !request[0].equals( "POST" ) || !request[1].equals( "/goform/wirelessApcli" ) )
            return "404 Not Found";
        Camera cam = Cameras.get( cameraId );
        if ( cam == null || auth == null || !auth.startsWith( "Basic " ) ) return "401 Unauthorized";
        String login;
        try {
            // Standard Base64 of account:password (RFC 7617); a malformed value is refused.
            login = new String( Base64.getDecoder().decode( auth.substring( 6 ) ), StandardCharsets.UTF_8 );
        } catch ( IllegalArgumentException e ) {
            return "401 Unauthorized";
        }
        Map<String, String> form = new HashMap<>();
        for ( String kv : body.split( "&" ) ) {
            String[] p = kv.split( "=", 2 );
            form.put( URLDecoder.decode( p[0], "UTF-8" ), p.length > 1 ? URLDecoder.decode( p[1], "UTF-8" ) : "" );
        }
        String ssid = form.get( "apcli_ssid" ), enc = form.getOrDefault( "apcli_enc", "" );
        String key = enc.equals( "NONE" ) ? "" : form.getOrDefault( enc.equals( "WEP" ) ? "apcli_key1" : "apcli_wpapsk", "" );
        synchronized ( cam ) {
            if ( !login.equals( cam.webAccount + ":" + cam.webPassword ) ) return "401 Unauthorized";
            if ( ssid == null ) return "400 Bad Request";
            // The camera leaves its router and tries the new one: it stays off when the key is wrong.
            cam.router = "";
            for ( String[] n : cam.networks ) {
                if ( n[1].equals( ssid ) && n[4].equals( key ) ) cam.router = ssid;
            }
        }
        return "200 OK";
    }
}
