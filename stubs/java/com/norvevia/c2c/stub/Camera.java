/*
 * Stand-in for an HD (type-2) camera reached through the C2C cloud (the maker's devices): its
 * state, read from stubs/c2c-cameras.txt, and its answers to the "TalitorCMD_" commands in the
 * formats the app's parsers read. A set changes what a later get returns.
 */
package com.norvevia.c2c.stub;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Camera {

    public final String id;
    public String account, password, name;
    /** 12 hex digits, as ParameterParser reads them; digit 3 is the resolution (3 HD, 2 D1). */
    public String params;
    public String mainFw, wifiFw, remain, power;
    /** The router the camera is linked to; empty when none. Online ("01") while it has one. */
    public String router;
    public String webAccount, webPassword;
    /** Networks the camera sees: channel, ssid, security, signal %, key. */
    public final List<String[]> networks = new ArrayList<>();
    /** Extended parameters by number: "01" sensitivity, "05" siren, "06" intrusion. */
    public final Map<String, String> ext = new HashMap<>();
    public String scheduleNormal, schedulePir;
    /** Push setting recorded by the cloud (setNotification). */
    public String pushToken;
    public boolean push;
    /** The siren sounds (set by 01 and 03, stopped by 00 and 02). */
    public boolean sounding;
    private long clockOffset, formatEnd;
    private final String line;

    Camera( String line ) {
        this.line = line;
        String[] f = line.split( "\\|", -1 );
        id = f[0];
        account = f[1];
        password = f[2];
        name = f[3];
        router = f[12];
        String[] web = f[13].split( ":", 2 );
        webAccount = web[0];
        webPassword = web[1];
        for ( String n : f[14].split( ";" ) ) {
            if ( !n.isEmpty() ) networks.add( n.split( ",", -1 ) );
        }
        reset();
    }

    /** Back to the file's settings; login, name, router and web login stay. */
    private void reset() {
        String[] f = line.split( "\\|", -1 );
        params = f[4];
        mainFw = f[5];
        wifiFw = f[6];
        remain = f[7];
        power = f[8];
        ext.put( "01", f[9] );
        ext.put( "05", f[10] );
        ext.put( "06", f[11] );
        scheduleNormal = "5".repeat( 84 );
        schedulePir = "A".repeat( 84 );
        clockOffset = 0;
    }

    public String status() {
        return router.isEmpty() ? "00" : "01";
    }

    synchronized boolean login( String acc, String pwd ) {
        return account.equals( acc ) && password.equals( pwd );
    }

    /** Resolution of the stream, by the resolution parameter. */
    synchronized int[] size() {
        return params.charAt( 3 ) == '3' ? new int[] { 1280, 720 } : new int[] { 720, 480 };
    }

    /** The camera's answer to a command, or null when it has none. */
    synchronized String answer( String cmd ) {
        int c = cmd.indexOf( ':' );
        String op = c < 0 ? cmd : cmd.substring( 0, c ), arg = c < 0 ? "" : cmd.substring( c + 1 );
        String done = op + ":2", bad = op + ":0";
        switch ( op ) {
            case "TalitorCMD_GetALL_PARAM":
                return op + ":" + params + clock() + mainFw + remain + power + wifiFw + name;
            case "TalitorCMD_SetALL_PARAM":
                if ( !arg.matches( "\\p{XDigit}{12}" ) ) return bad;
                // The board mode digit (10) is the camera's own; the app sends '0' there.
                params = arg.substring( 0, 10 ) + params.charAt( 10 ) + arg.charAt( 11 );
                return done;
            case "TalitorCMD_GetSCHEDULE_NORMAL":
                return op + ":" + scheduleNormal;
            case "TalitorCMD_GetSCHEDULE_PIR":
                return op + ":" + schedulePir;
            case "TalitorCMD_SetSCHEDULE_NORMAL":
            case "TalitorCMD_SetSCHEDULE_PIR":
                if ( !arg.matches( "\\p{XDigit}{84}" ) ) return bad;
                if ( op.endsWith( "PIR" ) ) schedulePir = arg;
                else scheduleNormal = arg;
                return done;
            case "TalitorCMD_SetDATE_TIME":
                if ( !arg.matches( "\\p{XDigit}{14}" ) ) return bad;
                // Year low byte first, then month, day, hours, minutes, seconds (ParameterParser).
                try {
                    LocalDateTime t = LocalDateTime.of( hex( arg, 2 ) * 256 + hex( arg, 0 ), hex( arg, 4 ),
                            hex( arg, 6 ), hex( arg, 8 ), hex( arg, 10 ), hex( arg, 12 ) );
                    clockOffset = LocalDateTime.now().until( t, ChronoUnit.SECONDS );
                    return done;
                } catch ( java.time.DateTimeException e ) {
                    return bad;
                }
            case "TalitorCMD_SetFORMAT_STORAGE":
                formatEnd = System.currentTimeMillis() + 3000;
                return op + ":1";
            case "TalitorCMD_GetFORMAT_STORAGE":
                return op + ( System.currentTimeMillis() < formatEnd ? ":1" : ":2" );
            case "TalitorCMD_SetRESET_TO_DEFAULT":
                reset();
                return done;
            case "TalitorCMD_SetAccPwd":
                String[] a = arg.split( ",", 3 );
                if ( a.length < 3 || a[0].isEmpty() || a[1].isEmpty() ) return bad;
                account = a[0];
                password = a[1];
                name = a[2];
                return done;
            case "TalitorCMD_SetExt_PARAM":
                if ( arg.length() < 4 || !ext.containsKey( arg.substring( 0, 2 ) ) ) return bad;
                String p = arg.substring( 0, 2 ), v = arg.substring( 2 );
                if ( p.equals( "05" ) ) {
                    // 03 / 02 switch the siren on / off; 01 / 00 sound it or stop it once.
                    sounding = v.endsWith( "1" ) || v.endsWith( "3" );
                    if ( v.compareTo( "02" ) < 0 ) return done;
                }
                ext.put( p, v );
                return done;
            case "TalitorCMD_GetExt_PARAM":
                if ( arg.equals( "04" ) ) return cmd + status() + ":" + ( router.isEmpty() ? "NoApLink" : router );
                return ext.containsKey( arg ) ? cmd + ext.get( arg ) : null;
            case "TalitorCMD_GetWifiInfo":
                StringBuilder b = new StringBuilder( op + ":" );
                for ( String[] n : networks ) {
                    // Fixed columns (WiFiSetup.insert2Map): channel, ssid, bssid, security, signal.
                    b.append( String.format( "%-4s%-28s%-25s%-23s%-9s%-7s\n", n[0], n[1],
                            String.format( "00:1d:%02x:%02x:%02x:%02x", n[1].length(), n[1].charAt( 0 ) & 255,
                                    Integer.parseInt( n[0] ), Integer.parseInt( n[3] ) ), n[2], n[3], "11b/g/n" ) );
                }
                return b.toString();
            case "TalitorCMD_GetWebAccPwd":
                // Each field ends with the NUL of the camera's C string; WiFiSetup cuts it off.
                return op + ":" + webAccount + "\0," + webPassword + "\0";
            case "TalitorCMD_SetIntruderKeep":
                return done;
            default:
                return null;
        }
    }

    private static int hex( String s, int i ) {
        return Integer.parseInt( s.substring( i, i + 2 ), 16 );
    }

    private String clock() {
        LocalDateTime t = LocalDateTime.now().plusSeconds( clockOffset );
        return String.format( "%02X%02X%02X%02X%02X%02X%02X", t.getYear() & 255, t.getYear() >> 8, t.getMonthValue(),
                t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond() );
    }
}
