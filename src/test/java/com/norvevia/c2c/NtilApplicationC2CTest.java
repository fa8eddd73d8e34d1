/*
 * Registers a recording listener on the application, then drives one camera through a protocol
 * command, an outgoing call, a command on the call's line and a hang-up, checking the callbacks in
 * the order the recorder hands them back. `next()` returns the arguments of the following
 * callback. `nextNonMedia()` skips frames, which keep arriving once the call is up.
 * `Cameras.reload()` runs before each test, so camera state changed by other tests is not seen
 * here.
 */
package com.norvevia.c2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.config.Talitor_Command;
import com.norvevia.c2c.stub.C2CCloud;
import com.norvevia.c2c.stub.Cameras;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ez.see.R;
import ntil.application.NtilApplication;
import ntil.hikari.PrefKey;

/**
 * A listener added through NtilApplication gets
 * the HD camera's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class NtilApplicationC2CTest {

    /**
     * The cast only holds if the manifest names `NtilApplication` as the application class that
     * Robolectric instantiates.
     */
    private final NtilApplication app = (NtilApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Cameras.reload();
    }

    @Test
    public void listenerGetsTheCamerasAnswersToCommandsAndACall() throws Exception {
        C2CHandleTest.Recorder r = new C2CHandleTest.Recorder();
        // The listener is removed in the `finally` block, so a failed assertion does not leave it
        // registered for later tests.
        app.addC2CListener( r );
        try {
            app.CPlatformSendProtocolCommand( "20000001@talitor.norvevia.net", "admin", "1234", Talitor_Command.CMD_GET_STATUS );
            // Element 1 of the recorded arguments holds the `StringCommand`, and its text is the
            // command code followed by `01:HomeAP`.
            assertEquals( Talitor_Command.CMD_GET_STATUS + "01:HomeAP", ( (StringCommand) r.next()[1] ).getCommand() );

            // The returned line number identifies this call. The in-call command, the channel
            // check and the hang-up all rely on it.
            int line = app.CPlatformCallOut( "20000001@camera-service.example", "admin", "1234" );
            assertEquals( C2CEvent.C2C_OUTGOING_STATE, r.next()[0] );
            assertEquals( C2CEvent.C2C_P2P_MODE, r.next()[0] );
            BaseVideoFrame v = (BaseVideoFrame) r.next()[0];
            assertEquals( C2CHandle.FRAME_TYPE_IDR, v.getFrameType() );
            assertEquals( PayloadType.H264, v.getPayloadType() );
            // Decoding the first IDR frame with jcodec shows that the payload is real H.264. The
            // output planes are preallocated for 1280x720.
            Picture p = new H264Decoder().decodeFrame( ByteBuffer.wrap( v.getData(), 0, v.getLength() ),
                    Picture.create( 1280, 720, ColorSpace.YUV420J ).getData() );
            assertEquals( 1280 * 720, p.getWidth() * p.getHeight() );
            Object[] o = r.next();
            assertEquals( PayloadType.PCM_8K, ( (BaseAudioFrame) o[0] ).getPayloadType() );
            assertEquals( 320, ( (BaseAudioFrame) o[0] ).getLength() );

            app.CPlatformSendCommand( line, "20000001", Talitor_Command.CMD_GET_SIREN, 1 );
            // The skip is needed here, because audio and video frames are still flowing while the
            // command's answer arrives.
            o = r.nextNonMedia();
            assertEquals( line, ( (RTPChannel) o[0] ).getLine() );
            assertTrue( ( (StringCommand) o[1] ).getCommand().startsWith( Talitor_Command.CMD_GET_SIREN ) );
            app.CPlatformCallStop( line );
            o = r.nextNonMedia();
            assertEquals( C2CEvent.C2C_CALL_TERMINATED, o[0] );
        } finally {
            app.removeC2CListener( r );
        }
    }
}
