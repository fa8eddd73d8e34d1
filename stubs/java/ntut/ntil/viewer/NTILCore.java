// Stand-in for the SIP client library (ntut.ntil.viewer.NTILCore) and, behind it, the SIP server and
// the M15 (type-1) cameras. Nothing goes on the network: the cameras come from stubs/m15-cameras.txt
// (id|login|password|DVR name|channel states). A call to a known camera with its login reports its
// progress through NTILEvent (SIPEvent.WM_USER + the codes com.cynonix_message.MessageDef names), then,
// from its own thread until CPlatformCallStop, streams 640x480 H.264 (org.jcodec) drawn from the
// selected channel (1..4, 5 = all four), 512-sample 8 kHz audio and the camera's text commands.
package ntut.ntil.viewer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class NTILCore {
	private static final int WM_USER = 65500;
	// Event codes after WM_USER, as MessageDef names them.
	private static final int PREDICT_MODE = 3, TRANS_MODE = 4, RINGING = 17, VIDEO_START = 52, AUDIO_START = 55,
			CONNECTED = 57, OFFLINE = 23, TERMINATED = 35, AAA_FAIL = 37;
	private static final int W = 640, H = 480, FPS = 15, AUDIO_LEN = 512, RATE = 8000, RTP_H264 = 96, RTP_PCM = 0;
	// Y, U, V of channels 1..4 and of a channel without signal.
	private static final int[][] COLORS = { { 81, 90, 240 }, { 145, 54, 34 }, { 41, 240, 110 }, { 210, 16, 146 },
			{ 40, 128, 128 } };
	static final String CAMERAS = "stubs/m15-cameras.txt";

	private final NTILCallback callback;
	private final Queue<String> commands = new ConcurrentLinkedQueue<>();
	private volatile Thread call;

	public NTILCore(NTILCallback callback) {
		this.callback = callback;
	}

	public int CPlatformInitial() {
		CPlatformCallStop();
		return 0;
	}

	/** Log level (3) and profile (1) change nothing in this stand-in. */
	public int CPlatformControl(int Command, int Parameter) {
		return 0;
	}

	/** UserAgent and Password are the camera's login; the server address and the app's account are not checked. */
	public int CPlatformCallOut(final String UserAgent, final String Password, final String CamID, String Location,
			String Host, int Port, String AppID, String AppName, String UserID, final int NetworkType) {
		CPlatformCallStop();
		commands.clear();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					callOut(UserAgent, Password, CamID, NetworkType);
				} catch (InterruptedException e) {
				}
				if (call == Thread.currentThread())
					call = null;
			}
		}, "NTILCore-call");
		call = t;
		t.start();
		return 0;
	}

	public int CPlatformCallStop() {
		Thread t = call;
		call = null;
		// No interrupt: it would also break the receiver's own I/O in the callbacks.
		return t == null ? -1 : 0;
	}

	/** "1".."5" switch the camera's channel; the camera answers "channel command:N". */
	public int CCommandPutIn(String CommandString) {
		if (call == null)
			return -1;
		commands.add(CommandString);
		return 0;
	}

	private void event(int code, int var) throws InterruptedException {
		// A server's answers take a while; M15Viewer logs one event at a time.
		Thread.sleep(300);
		if (call == Thread.currentThread())
			callback.NTILEvent(WM_USER + code, var);
	}

	private void command(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		callback.NTILCommandPush(b, b.length);
	}

	private static String[] camera(String id) {
		try {
			for (String line : Files.readAllLines(Paths.get(CAMERAS), StandardCharsets.UTF_8)) {
				String[] f = line.split("\\|");
				if (!line.startsWith("#") && f.length == 5 && f[0].equals(id))
					return f;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void callOut(String login, String password, String camId, int networkType) throws InterruptedException {
		event(PREDICT_MODE, 0);
		event(TRANS_MODE, networkType);
		String[] cam = camera(camId);
		if (cam == null) {
			event(OFFLINE, 0);
			return;
		}
		if (!cam[1].equals(login) || !cam[2].equals(password)) {
			event(AAA_FAIL, 0);
			return;
		}
		event(RINGING, 0);
		event(CONNECTED, 0);
		command("dvr name:" + cam[3]);
		event(VIDEO_START, 0);

		H264Encoder enc = H264Encoder.createH264Encoder();
		enc.setKeyInterval(FPS * 2);
		// The picture holds still but for the bar: no motion search, which halves the encoding time.
		enc.setMotionSearchRange(0);
		Picture pic = Picture.create(W, H, ColorSpace.YUV420J);
		ByteBuffer out = ByteBuffer.allocate(W * H * 3);
		short[] audio = new short[AUDIO_LEN];
		long start = System.currentTimeMillis(), samples = 0;
		int channel = 1;
		for (int frame = 0; call == Thread.currentThread(); frame++) {
			String c;
			while ((c = commands.poll()) != null) {
				if (c.matches("[1-5]"))
					channel = c.charAt(0) - '0';
				command("channel command:" + c);
			}
			if (frame % (FPS * 5) == FPS / 2)
				command("TxSignal:" + cam[4]);

			draw(pic, channel, frame, cam[4]);
			out.clear();
			ByteBuffer f = enc.encodeFrame(pic, out).getData();
			byte[] data = new byte[f.remaining()];
			f.get(data);
			callback.NTILVideoPush(RTP_H264, data, data.length);

			// Audio keeps to the clock: a 440 Hz tone in blocks of AUDIO_LEN samples.
			long now = System.currentTimeMillis() - start;
			while (samples * 1000 / RATE <= now) {
				if (samples == 0)
					callback.NTILEvent(WM_USER + AUDIO_START, 0);
				for (int i = 0; i < AUDIO_LEN; i++, samples++)
					audio[i] = (short) (3000 * Math.sin(2 * Math.PI * 440 * samples / RATE));
				callback.NTILAudioPush(RTP_PCM, audio.clone(), AUDIO_LEN);
			}
			long wait = start + (frame + 1) * 1000L / FPS - System.currentTimeMillis();
			if (wait > 0)
				Thread.sleep(wait);
		}
		callback.NTILEvent(WM_USER + TERMINATED, 0);
	}

	/** Channel ch in the whole picture, or channels 1..4 in its quarters for 5; a bar moves across. */
	private static void draw(Picture pic, int ch, int frame, String states) {
		for (int i = 1; i <= 4; i++) {
			if (ch != 5 && ch != i)
				continue;
			int x = ch == 5 ? (i - 1) % 2 * W / 2 : 0, y = ch == 5 ? (i - 1) / 2 * H / 2 : 0;
			int w = ch == 5 ? W / 2 : W, h = ch == 5 ? H / 2 : H;
			int[] c = COLORS[states.charAt(i - 1) == '0' ? i - 1 : 4];
			for (int p = 0; p < 3; p++) {
				int s = p == 0 ? 1 : 2, pw = W / s;
				byte[] plane = pic.getPlaneData(p);
				for (int r = y / s; r < (y + h) / s; r++)
					for (int k = x / s; k < (x + w) / s; k++)
						plane[r * pw + k] = (byte) (c[p] - 128);
			}
		}
		byte[] luma = pic.getPlaneData(0);
		int bar = frame * 8 % W;
		for (int r = 0; r < H; r++)
			for (int k = bar; k < bar + 16 && k < W; k++)
				luma[r * W + k] = (byte) (235 - 128);
	}
}
