/*
 * Exercises C2CHandle, the single handle through which the app reaches the camera library. It does
 * so by sending protocol commands and starting connections, and by calling its private callback
 * methods through reflection. Recorder listeners put every delivery into a blocking queue, and
 * next waits up to 10 s for one and fails when none comes. The handle is one instance for the
 * whole process, so tearDown removes both recorders and setUp reloads the cameras so each test
 * starts from the stored data.
 */
package com.norvevia.c2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.norvevia.c2c.stub.Cameras;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * C2CHandle's own rules, driven through its public calls and the callbacks the C2C library
 * (its stand-in) makes.
 */
@RunWith(RobolectricTestRunner.class)
public class C2CHandleTest {

    /**
     * getInstance gives the same handle in every test, so a listener left on it would hear later
     * tests.
     */
    private final C2CHandle handle = C2CHandle.getInstance();
    private final Recorder a = new Recorder(), b = new Recorder();

    @Before
    public void setUp() {
        Cameras.reload();
    }

    @After
    public void tearDown() {
        handle.removeListener( a );
        handle.removeListener( b );
    }

    @Test
    public void protocolAnswerReachesEachListenerOnceAsProtocolStringCommand() throws Exception {
        handle.addListener( a );
        // A second add of the same listener must not double deliveries, as the empty poll below
        // checks.
        handle.addListener( a );
        // 0 is the return value the test expects for an accepted send.
        assertEquals( 0, handle.sendCommandByProtocol( "20000002@relay.example", "admin", "5678", "TalitorCMD_GetALL_PARAM" ) );

        Object[] got = a.next();
        ProtocolChannel channel = (ProtocolChannel) got[0];
        assertEquals( "20000002@relay.example", channel.getPeerId() );
        assertEquals( 2, channel.getChannel() );
        assertTrue( ( (StringCommand) got[1] ).getCommand().startsWith( "TalitorCMD_GetALL_PARAM:" ) );
        // Waits half a second to show that no second copy arrives.
        assertNull( a.queue.poll( 500, TimeUnit.MILLISECONDS ) );
    }

    @Test
    public void listenersRemovedInsideACallbackMissOnlyLaterDispatches() throws Exception {
        // This listener removes itself and b while the first dispatch is still running.
        Recorder remover = new Recorder() {
            @Override
            protected void receiveCommand( C2CChannel channel, C2CCommand command ) {
                super.receiveCommand( channel, command );
                handle.removeListener( this );
                handle.removeListener( b );
            }
        };
        handle.addListener( remover );
        handle.addListener( b );
        handle.sendCommandByProtocol( "20000002", "admin", "5678", "TalitorCMD_GetExt_PARAM:01" );
        remover.next();
        // b still receives that first answer, so removal inside a callback affects only later
        // dispatches.
        b.next();

        handle.addListener( a );
        handle.sendCommandByProtocol( "20000002", "admin", "5678", "TalitorCMD_GetExt_PARAM:01" );
        a.next();
        // After a second dispatch has fully reached a, neither removed listener has received
        // anything more.
        assertTrue( remover.queue.isEmpty() && b.queue.isEmpty() && !handle.isAddedListener( remover ) );
    }

    @Test
    public void eventsAreFoundByValueOnTheirLineAndASubEventOfZeroIsLeftUnset() throws Exception {
        handle.addListener( a );
        // A peer the camera list does not know gives an outgoing-state event first, then a 404
        // carrying the line number that startConnection returned.
        int line = handle.startConnection( "29999999@camera-service.example", "admin", "5678" );
        assertEquals( C2CEvent.C2C_OUTGOING_STATE, a.next()[0] );
        assertNull( C2CEvent.C2C_OUTGOING_STATE.getSubEvent() );
        C2CEvent notFound = (C2CEvent) a.next()[0];
        // assertSame shows events are shared constants looked up by value, so the sub-event and
        // line are read from that constant.
        assertSame( C2CEvent.C2C_RECV_404, notFound );
        assertEquals( line, notFound.getLine() );

        // A wrong password on a known camera gives an error event whose reason is unauthorized.
        line = handle.startConnection( "20000001@camera-service.example", "admin", "wrong" );
        a.next();
        C2CEvent refused = (C2CEvent) a.next()[0];
        assertEquals( C2CEvent.C2C_OUTGOING_ERROR, refused );
        assertEquals( C2CSubEvent.C2C_UNAUTHORIZED, refused.getSubEvent() );
        assertEquals( line, refused.getLine() );
    }

    @Test
    public void anUnknownPayloadCodeIsUnknownForAudioAndNullForVideo() throws Exception {
        handle.addListener( a );
        Method audio = C2CHandle.class.getDeclaredMethod( "onAudioFrame", int.class, byte[].class, int.class,
                int.class, int.class, int.class );
        Method video = C2CHandle.class.getDeclaredMethod( "onVideoStreamProcess", int.class, byte[].class, int.class,
                int.class, int.class, int.class, int.class, int.class );
        audio.setAccessible( true );
        video.setAccessible( true );
        // Payload code 99 matches no known type, and audio is invoked before video, so the frames
        // queue in that order.
        audio.invoke( handle, 1, new byte[4], 4, 99, 0, 0 );
        video.invoke( handle, 1, new byte[4], 4, 99, 0, 15, C2CHandle.FRAME_TYPE_IDR, 0 );

        // Audio maps the unknown code to UNKNOWN, while video leaves the payload type null.
        assertEquals( PayloadType.UNKNOWN, ( (MediaFrame) a.next()[0] ).getPayloadType() );
        assertNull( ( (MediaFrame) a.next()[0] ).getPayloadType() );
    }

    @Test
    public void aLaterEventWithNoReasonKeepsNoEarlierOne() throws Exception {
        handle.addListener( a );
        Method message = C2CHandle.class.getDeclaredMethod( "onMessage", int.class, int.class, int.class );
        Method object = C2CHandle.class.getDeclaredMethod( "callback_C2CObject", int.class, Object.class,
                int.class, int.class );
        message.setAccessible( true );
        object.setAccessible( true );
        message.invoke( handle, 1, C2CEvent.C2C_CALL_TERMINATED.intValue(), C2CSubEvent.C2C_REMOTE_NO_RESP.code );
        assertEquals( C2CSubEvent.C2C_REMOTE_NO_RESP, ( (C2CEvent) a.next()[0] ).getSubEvent() );
        // A reason code of 0 clears the earlier REMOTE_NO_RESP instead of keeping it.
        message.invoke( handle, 1, C2CEvent.C2C_CALL_TERMINATED.intValue(), 0 );
        assertNull( ( (C2CEvent) a.next()[0] ).getSubEvent() );

        object.invoke( handle, 1, new C2CCallInfo(), C2CEvent.C2C_OUTGOING_STATE.intValue(), C2CSubEvent.C2C_PROCESSING.code );
        assertEquals( C2CSubEvent.C2C_PROCESSING, ( (C2CEvent) a.next()[0] ).getSubEvent() );
        // Through callback_C2CObject, REMOTE_BUSY is expected to leave the sub-event null,
        // replacing PROCESSING.
        object.invoke( handle, 1, new C2CCallInfo(), C2CEvent.C2C_OUTGOING_STATE.intValue(), C2CSubEvent.C2C_REMOTE_BUSY.code );
        assertNull( ( (C2CEvent) a.next()[0] ).getSubEvent() );
    }

    /** Queues what it receives: {event}, {channel, command} or {frame}. */
    static class Recorder extends C2CListener {
        /**
         * The queue is unbounded, so callbacks never block when they add to it.
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        Object[] next() throws InterruptedException {
            // Up to 10 s, because callbacks can arrive on other threads.
            Object[] o = queue.poll( 10, TimeUnit.SECONDS );
            assertTrue( "nothing received", o != null );
            return o;
        }

        /** The next event or command, passing over media frames for at most 10 s. */
        Object[] nextNonMedia() throws InterruptedException {
            // The loop stops at the first item that is not media or once 10 s have passed. After
            // the deadline it returns the last item received, which may still be a frame.
            long end = System.currentTimeMillis() + 10000;
            Object[] o;
            do {
                o = next();
            } while ( o[0] instanceof MediaFrame && System.currentTimeMillis() < end );
            return o;
        }

        @Override
        protected void receiveMessage( C2CEvent event ) {
            // Each delivery is queued as an array, so tests read the event or frame at index 0
            // and, for commands, the command at index 1.
            queue.add( new Object[] { event } );
        }

        @Override
        protected void receiveCommand( C2CChannel channel, C2CCommand command ) {
            queue.add( new Object[] { channel, command } );
        }

        @Override
        protected void receiveVideo( MediaFrame frame ) {
            queue.add( new Object[] { frame } );
        }

        @Override
        protected void receiveAudio( MediaFrame frame ) {
            queue.add( new Object[] { frame } );
        }
    }
}
