package ntil.application;

import static org.junit.Assert.assertEquals;

import com.norvevia.codec.VideoCallback;
import com.norvevia.codec.VideoInfo;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A frame pushed through NtilApplication is decoded and reaches the viewer's VideoCallback as RGBA
 * at the frame's own size.
 */
@RunWith(RobolectricTestRunner.class)
public class NtilApplicationDecodeTest {

    @Test
    public void pushedFrameReachesTheCallbackAtItsSize() {
        NtilApplication app = (NtilApplication) RuntimeEnvironment.getApplication();
        final int[] got = new int[4];
        app.setCodecCallback(new VideoCallback() {
            @Override
            public void onVideoDecoded(int line, byte[] rgba, int len, int w, int h, VideoInfo info) {
                got[0] = line;
                got[1] = len;
                got[2] = w;
                got[3] = h;
            }
        });
        // Created as HDViewer does it, with the payload type where the width would go.
        app.createVideoDecode(2, 96, 5, 0, 0);
        ByteBuffer idr = H264Encoder.createH264Encoder().encodeFrame(Picture.create(720, 480, ColorSpace.YUV420J),
                ByteBuffer.allocate(720 * 480 * 3)).getData();
        byte[] data = new byte[idr.remaining()];
        idr.get(data);
        app.pushVideoDecodeData(2, data, data.length, new VideoInfo());
        app.closeVideoDecode(2);

        assertEquals(2, got[0]);
        assertEquals(720 * 480 * 4, got[1]);
        assertEquals(720, got[2]);
        assertEquals(480, got[3]);
    }
}
