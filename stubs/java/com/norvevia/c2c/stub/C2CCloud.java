/*
 * Stand-in for what the maker's native library libntil-android-c2c talks to: the C2C cloud
 * (registration, routing commands to the cameras, push settings) and the HD cameras' media
 * lines. stubs/native/ntil-android-c2c.c forwards C2CHandle's natives to the static methods
 * here; the answers come back through C2CHandle's own callbacks (onMessage,
 * onRecvProtocolStringCommand, onRecvRtpStringCommand, onVideoStreamProcess, onAudioFrame),
 * called from this stand-in's threads as the library calls them from its own.
 */
package com.norvevia.c2c.stub;

import com.norvevia.c2c.C2CHandle;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class C2CCloud {

    private static final int FPS = 15;
    private static final ExecutorService cloud = Executors.newSingleThreadExecutor( r -> {
        Thread t = new Thread( r, "c2c-cloud" );
        t.setDaemon( true );
        return t;
    } );
    private static final Line[] lines = new Line[4];
    private static final Map<String, byte[][]> videos = new HashMap<>();
    private static String account;

    private C2CCloud() {
    }

    /** The id registered by initialize, null when none. */
    public static synchronized String registeredAccount() {
        return account;
    }

    // ---- called from ntil-android-c2c.c ----

    /** Registers the account; a new session, so the lines of an earlier one end. */
    static int initialize( Object handle, String server, String acc, String pwd ) {
        if ( acc == null || acc.isEmpty() || pwd == null || pwd.isEmpty() ) return -1;
        deInitialize( handle );
        synchronized ( C2CCloud.class ) {
            account = acc;
        }
        return 0;
    }

    static int deInitialize( Object handle ) {
        for ( int i = 0; i < lines.length; i++ ) {
            Line l;
            synchronized ( C2CCloud.class ) {
                l = lines[i];
                lines[i] = null;
                account = null;
            }
            if ( l != null ) l.stop();
        }
        return 0;
    }

    static String registrationUID( String prefix, String domain ) {
        return String.format( "%s-%08X@%s", prefix, new Random().nextInt(), domain );
    }

    static String registrationPassword( String uid ) {
        try {
            byte[] d = MessageDigest.getInstance( "SHA-256" ).digest( uid.getBytes( StandardCharsets.UTF_8 ) );
            return String.format( "%02x%02x%02x%02x%02x%02x", d[0], d[1], d[2], d[3], d[4], d[5] );
        } catch ( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }

    static synchronized int sendCommandByProtocol( Object handle, String peer, String acc, String pwd, String cmd ) {
        if ( account == null ) return -1;
        post( () -> {
            Camera cam = Cameras.get( peer );
            String answer = cam != null && cam.login( acc, pwd ) ? cam.answer( cmd ) : null;
            if ( answer != null ) {
                call( handle, "onRecvProtocolStringCommand", -1, C2CHandle.RTP_COMMAND_ACK, peer, answer );
            }
        } );
        return 0;
    }

    static synchronized int setNotification( Object handle, String token, String peer, int flag ) {
        if ( account == null ) return -1;
        post( () -> {
            Camera cam = Cameras.get( peer );
            if ( cam == null ) {
                message( handle, -1, C2CHandle.Message.C2C_SETUP_ERROR, C2CHandle.SubEvent.C2C_REMOTE_UNREACHED );
                return;
            }
            synchronized ( cam ) {
                cam.pushToken = token;
                cam.push = flag != 0;
            }
            message( handle, -1, C2CHandle.Message.C2C_SETUP_DONE, 0 );
        } );
        return 0;
    }

    /** Takes a free line (0..3) and calls the camera on it; -1 when all lines are busy. */
    static synchronized int startConnection( Object handle, String peer, String acc, String pwd, String msg ) {
        if ( account == null ) return -1;
        for ( int i = 0; i < lines.length; i++ ) {
            if ( lines[i] == null ) {
                Line l = lines[i] = new Line( handle, i );
                post( () -> l.call( peer, acc, pwd ) );
                return i;
            }
        }
        return -1;
    }

    static int terminateConnection( Object handle, int line ) {
        Line l;
        synchronized ( C2CCloud.class ) {
            if ( line < 0 || line >= lines.length || lines[line] == null ) return -1;
            l = lines[line];
            lines[line] = null;
        }
        l.stop();
        post( () -> message( handle, line, C2CHandle.Message.C2C_CALL_TERMINATED, 0 ) );
        return 0;
    }

    /**
     * An RTP command on a live line. HDViewer sends the camera's id as the tag and the command as the
     * content; a command sent as the tag is answered too. The answer keeps the tag.
     */
    static int sendCommandByRtp( Object handle, int line, String tag, String content ) {
        Line l = live( line );
        if ( l == null ) return -1;
        post( () -> {
            if ( l.camera == null || live( line ) != l ) return;
            String answer = l.camera.answer( content );
            if ( answer == null ) answer = l.camera.answer( tag );
            if ( answer != null ) call( handle, "onRecvRtpStringCommand", line, C2CHandle.RTP_COMMAND_ACK, tag, answer );
        } );
        return 0;
    }

    // ---- the stand-in's own ----

    private static synchronized Line live( int line ) {
        return line < 0 || line >= lines.length ? null : lines[line];
    }

    private static void post( Runnable r ) {
        cloud.execute( r );
    }

    private static void message( Object handle, int line, int event, int subEvent ) {
        call( handle, "onMessage", line, event, subEvent );
    }

    private static final Map<String, Method> callbacks = new HashMap<>();

    /** Calls one of C2CHandle's private callbacks, as the library does through JNI. */
    private static void call( Object handle, String name, Object... args ) {
        try {
            Method m;
            synchronized ( callbacks ) {
                m = callbacks.get( name );
                if ( m == null ) {
                    for ( Method d : handle.getClass().getDeclaredMethods() ) {
                        if ( d.getName().equals( name ) ) m = d;
                    }
                    m.setAccessible( true );
                    callbacks.put( name, m );
                }
            }
            m.invoke( handle, args );
        } catch ( InvocationTargetException e ) {
            e.getCause().printStackTrace();
        } catch ( IllegalAccessException e ) {
            throw new IllegalStateException( e );
        }
    }

    /** H.264 frames of a moving bar at w x h, IDR first, encoded once per size and then looped. */
    private static byte[][] video( int w, int h ) {
        synchronized ( videos ) {
            byte[][] frames = videos.get( w + "x" + h );
            if ( frames != null ) return frames;
            frames = new byte[5][];
            H264Encoder enc = H264Encoder.createH264Encoder();
            Picture pic = Picture.create( w, h, ColorSpace.YUV420J );
            ByteBuffer buf = ByteBuffer.allocate( w * h * 2 );
            for ( int f = 0; f < frames.length; f++ ) {
                byte[] y = pic.getPlaneData( 0 );
                for ( int i = 0; i < y.length; i++ ) {
                    int x = i % w;
                    y[i] = (byte) ( x >= w / 3 + f * 16 && x < w / 3 + 64 + f * 16 ? 100 : -40 );
                }
                java.util.Arrays.fill( pic.getPlaneData( 1 ), (byte) 40 );
                java.util.Arrays.fill( pic.getPlaneData( 2 ), (byte) -20 );
                buf.clear();
                ByteBuffer out = enc.encodeFrame( pic, buf ).getData();
                frames[f] = new byte[out.remaining()];
                out.get( frames[f] );
            }
            videos.put( w + "x" + h, frames );
            return frames;
        }
    }

    /** One call: after the camera has answered, it streams video and audio until stopped. */
    private static final class Line implements Runnable {
        private final Object handle;
        private final int line;
        private volatile Camera camera;
        private volatile boolean stopped;
        private Thread thread;

        Line( Object handle, int line ) {
            this.handle = handle;
            this.line = line;
        }

        /** Runs on the cloud thread. */
        void call( String peer, String acc, String pwd ) {
            if ( live( line ) != this ) return;
            message( handle, line, C2CHandle.Message.C2C_OUTGOING_STATE, 0 );
            // The camera answers after a round trip through the cloud.
            try {
                Thread.sleep( 300 );
            } catch ( InterruptedException e ) {
                return;
            }
            if ( live( line ) != this ) return;
            Camera cam = Cameras.get( peer );
            // A camera that is not online is answered as an unknown one.
            if ( cam != null && cam.status().equals( "00" ) ) cam = null;
            if ( cam == null || !cam.login( acc, pwd ) ) {
                synchronized ( C2CCloud.class ) {
                    if ( lines[line] == this ) lines[line] = null;
                }
                if ( cam == null ) message( handle, line, C2CHandle.Message.C2C_RECV_404, 0 );
                else message( handle, line, C2CHandle.Message.C2C_OUTGOING_ERROR, C2CHandle.SubEvent.C2C_UNAUTHORIZED );
                return;
            }
            camera = cam;
            message( handle, line, C2CHandle.Message.C2C_P2P_MODE, 0 );
            synchronized ( this ) {
                if ( stopped ) return;
                thread = new Thread( this, "c2c-line-" + line );
                thread.setDaemon( true );
                thread.start();
            }
        }

        void stop() {
            Thread t;
            synchronized ( this ) {
                stopped = true;
                t = thread;
            }
            if ( t != null && t != Thread.currentThread() ) {
                t.interrupt();
                try {
                    t.join( 1000 );
                } catch ( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            int[] size = camera.size();
            byte[][] frames = video( size[0], size[1] );
            // 8 kHz 16-bit PCM, 160 samples (20 ms) a frame: a quiet 400 Hz tone.
            byte[] pcm = new byte[320];
            for ( int i = 0; i < 160; i++ ) {
                short s = (short) ( 2000 * Math.sin( 2 * Math.PI * 400 * i / 8000 ) );
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) ( s >> 8 );
            }
            long start = System.currentTimeMillis(), nextVideo = start, nextAudio = start;
            int v = 0, a = 0;
            while ( !stopped ) {
                long now = System.currentTimeMillis();
                if ( now >= nextVideo ) {
                    byte[] f = frames[v % frames.length].clone();
                    C2CCloud.call( handle, "onVideoStreamProcess", line, f, f.length, C2CHandle.PayloadType.H264,
                            (int) ( now - start ), FPS,
                            v % frames.length == 0 ? C2CHandle.FRAME_TYPE_IDR : C2CHandle.FRAME_TYPE_P, v );
                    v++;
                    nextVideo = start + v * 1000L / FPS;
                }
                if ( now >= nextAudio ) {
                    C2CCloud.call( handle, "onAudioFrame", line, pcm.clone(), pcm.length, C2CHandle.PayloadType.PCM_8K,
                            (int) ( now - start ), a );
                    a++;
                    nextAudio = start + a * 20L;
                }
                try {
                    Thread.sleep( Math.max( 1, Math.min( nextVideo, nextAudio ) - System.currentTimeMillis() ) );
                } catch ( InterruptedException e ) {
                    return;
                }
            }
        }
    }
}
