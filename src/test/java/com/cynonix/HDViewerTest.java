/*
 * Drives HDViewer under Robolectric against the stub cameras, and every test follows one pattern:
 * setUp reloads the stubs and registers spy, open or live starts the activity, await and run
 * advance the main looper and the renderer in 50 ms steps until a condition holds, and tearDown
 * leaves through exit. The spy records C2C events with arrival times and the camera's command
 * answers, while the GL10 proxy keeps the last arguments of each GL call, so tests read texture
 * sizes, scales and translations from it. Further helpers build touches, list files in the EZ-SEE
 * folder and answer dialogs.
 */
package com.cynonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alronex.GLRendererHD;
import com.alronex.GLViewHD;
import com.dialog.CustomDialog;
import com.lanvinix.Authentication;
import com.norvevia.c2c.C2CChannel;
import com.norvevia.c2c.C2CCommand;
import com.norvevia.c2c.C2CEvent;
import com.norvevia.c2c.C2CListener;
import com.norvevia.c2c.MediaFrame;
import com.norvevia.c2c.StringCommand;
import com.norvevia.c2c.stub.Camera;
import com.norvevia.c2c.stub.Cameras;
import com.seldenex.GL2Renderer;
import com.seldenex.GLSurfaceViewHD;
import com.zennora.Ping;
import com.zennora.WiFiSetup;
import com.zennora.WiFiStatus;
import com.zennora.WiFiTool;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import ez.see.R;
import ntil.application.NtilApplication;
import ntil.hikari.MainActivity;
import ntil.hikari.PrefManager;

/**
 * HDViewer's jobs against the HD cameras of stubs/c2c-cameras.txt: 20000001 (admin/1234, 1280x720,
 * firmware 4.3.3), 20000002 (admin/5678, 720x480, power 2, recycling) and 20000003 (root/admin).
 * No EGL here, so the test plays the GL thread: it runs the view's own renderer on a GL10 that only
 * records its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class HDViewerTest {
	static final String HD = "20000001", D1 = "20000002";

	final NtilApplication app = (NtilApplication) RuntimeEnvironment.getApplication();
	final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/**
	 * Opened under the app's own preference name, so values saved here before open are the ones
	 * the viewer loads.
	 */
	final PrefManager prefs = new PrefManager(app, app.getString(R.string.name_sharepreferences));
	/** Events (with their time) and command answers of the C2C library, as any listener sees them. */
	final List<C2CEvent> events = new CopyOnWriteArrayList<>();
	/**
	 * times.get(i) is the arrival time of events.get(i), as both are appended together;
	 * copy-on-write lists let the test thread read while library threads append.
	 */
	final List<Long> times = new CopyOnWriteArrayList<>();
	final List<String> answers = new CopyOnWriteArrayList<>();
	final C2CListener spy = new C2CListener() {
		protected void receiveMessage(C2CEvent e) {
			times.add(System.currentTimeMillis());
			events.add(e);
		}

		protected void receiveCommand(C2CChannel c, C2CCommand m) {
			// Treats every answer as a StringCommand and keeps only its content, which setAcks
			// counts.
			answers.add(((StringCommand) m).getCommand());
		}

		protected void receiveVideo(MediaFrame f) {
		}

		protected void receiveAudio(MediaFrame f) {
		}
	};
	/** Last arguments of each GL call the renderer made. */
	final Map<String, Object[]> gl = new ConcurrentHashMap<>();
	/**
	 * Only the latest call per method name is kept, so a test sees the arguments of the most
	 * recent frame; a call with no arguments is stored as an empty array.
	 */
	final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(p, m, args) -> {
				gl.put(m.getName(), args == null ? new Object[0] : args);
				return null;
			});
	/**
	 * Non-null only while an activity is live: step draws only then, and exit sets it back to null
	 * so a second exit does nothing.
	 */
	ActivityController<HDViewer> ctl;
	HDViewer a;
	/** What the progress panel says, in order, from just after onCreate. */
	List<String> prog;
	File fld;

	@Before
	public void setUp() throws Exception {
		Cameras.reload();
		Cameras.get(D1).router = "Workshop"; // online: the data file links it to no router
		// MainActivity makes the folder and an empty log.txt at start-up.
		fld = new File(Environment.getExternalStorageDirectory(), "EZ-SEE");
		fld.mkdirs();
		new File(fld, "log.txt").createNewFile();
		// ShadowMediaPlayer needs media info for each data source the app sets; this gives the
		// system camera-click sound a 300 ms duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file:///system/media/audio/ui/camera_click.ogg")),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		// Registered before any activity starts, so the spy sees the very first outgoing call.
		app.addC2CListener(spy);
	}

	@After
	public void tearDown() throws Exception {
		exit();
		app.removeC2CListener(spy);
	}

	/** Starts the viewer with the extras the list passes. */
	HDViewer open(String cam, String acc, String pw, String qr) {
		Intent i = new Intent(app, HDViewer.class).putExtra("CameraID", cam).putExtra("Account", acc)
				.putExtra("Password", pw).putExtra("FromQR", qr);
		// create runs alone first, so prog hooks txtProg1 before start and resume change its text;
		// postCreate sits between start and resume in the launch order.
		a = (ctl = Robolectric.buildActivity(HDViewer.class, i)).create().get();
		prog = texts(a.txtProg1);
		ctl.start().postCreate(null).resume().visible();
		return a;
	}

	/** Opens the camera from the list and waits until its picture is drawn and its parameters came. */
	HDViewer live(String cam, String acc, String pw) {
		open(cam, acc, pw, "N");
		// The proxy records glTexSubImage2D only once the renderer uploads a frame, so its
		// presence means a picture was drawn.
		await(() -> gl.containsKey("glTexSubImage2D"));
		named();
		return a;
	}

	/** The answer to the GetALL_PARAM sent at the first picture has named the camera in the title. */
	void named() {
		// Camera ids are 8 characters and the title starts with the id, so a length over 8 means
		// the name was appended after it.
		await(() -> a.txtTitle.getText().length() > 8);
	}

	/** Leaves the viewer as its exit paths do (isExit, then onStop tears down). */
	void exit() throws InterruptedException {
		if (ctl != null) {
			// Pending posts run first, while the activity is still live, rather than against a
			// destroyed one.
			shadowOf(Looper.getMainLooper()).idle();
			// Both flags are set directly instead of going through the exit buttons and their
			// dialogs.
			a.isRecording = false;
			a.isExit = true;
			ctl.pause().stop().destroy();
			ctl = null;
			// The real-time pause gives library threads time to wind down; clearing gl makes the
			// next open wait for a fresh glTexSubImage2D instead of matching this activity's.
			Thread.sleep(300);
			gl.clear();
		}
	}

	/** Runs the main looper for about ms of real time, drawing as the GL thread does. */
	void run(long ms) {
		// Each step takes at least 50 ms of real time, so run(500) makes about ten steps, each
		// moving the looper clock 50 ms.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
			step();
	}

	void await(BooleanSupplier c) {
		await(c, 20000);
	}

	void await(BooleanSupplier c, long ms) {
		// The condition is checked before each step, so one already true returns at once; passing
		// the deadline fails the test instead of returning.
		for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); step())
			if (System.currentTimeMillis() > end)
				fail("timed out");
	}

	void step() {
		// Robolectric's paused main looper advances 50 ms on its own clock, running the posts due,
		// then the real sleep lets stub and decoder threads progress; the two clocks move at about
		// the same rate, which the real-time bounds in the tests (2900, 4900, 9000 ms) depend on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		// Plays the GL thread by calling onDrawFrame with the recording GL10; skipped when no
		// activity is live or its view is not made yet.
		if (ctl != null && a.mGLView != null)
			renderer(a.mGLView).onDrawFrame(gl10);
	}

	static GLRendererHD renderer(GLViewHD v) {
		try {
			// mRenderer is private to GLViewHD and read by reflection; a missing field fails the
			// test as an AssertionError.
			Field f = GLViewHD.class.getDeclaredField("mRenderer");
			f.setAccessible(true);
			return (GLRendererHD) f.get(v);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	String str(int id) {
		return app.getString(id);
	}

	void click(int id) {
		a.findViewById(id).performClick();
		// One step after the click lets the posts it made run before the caller asserts.
		step();
	}

	int count(C2CEvent e) {
		int n = 0;
		for (C2CEvent x : events)
			if (x == e)
				n++;
		return n;
	}

	/** The camera's answers to the siren's set commands. */
	int setAcks() {
		int n = 0;
		for (String x : answers)
			if (x.equals("TalitorCMD_SetExt_PARAM:2"))
				n++;
		return n;
	}

	static int resId(Drawable d) {
		// Robolectric's shadow remembers the resource a drawable was created from, so tests
		// compare icons and backgrounds by resource id.
		return shadowOf(d).getCreatedFromResId();
	}

	static List<String> texts(TextView t) {
		List<String> l = new CopyOnWriteArrayList<>();
		t.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int st, int c, int af) {
			}

			public void onTextChanged(CharSequence s, int st, int b, int c) {
			}

			// Fires once per text change, so each setText becomes one entry, repeats included.
			public void afterTextChanged(Editable s) {
				l.add(s.toString());
			}
		});
		return l;
	}

	List<File> files(String ext) {
		List<File> l = new ArrayList<>();
		// listFiles gives null for a missing folder; setUp always creates it first.
		for (File f : fld.listFiles())
			if (f.getName().endsWith(ext))
				l.add(f);
		return l;
	}

	void wifi(String ssid) {
		// Replaces the connection info the WifiManager shadow reports, so the viewer sees the
		// phone joined to ssid.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** A finger (or two) on the picture: x, y of each pointer. */
	void touch(long down, long t, int action, float... xy) {
		touch(a.mGLView, down, t, action, xy);
	}

	static void touch(View v, long down, long t, int action, float... xy) {
		// xy holds x,y pairs, so 4 floats give two pointers with ids 0 and 1; an odd trailing
		// value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// Meta and button state are 0 and both precisions 1; callers pass the same down time for
		// every event of a gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(down, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void liveViewQueuesRelayFramesAndDecodesP2pFramesStraight() throws Exception {
		// No camera Wi-Fi is set, so HD is reached by relay.
		open(HD, "admin", "1234", "N");
		assertEquals(View.VISIBLE, a.rl_progress.getVisibility());
		await(() -> gl.containsKey("glTexSubImage2D"));
		Object[] tex = gl.get("glTexSubImage2D");
		// Arguments 4 and 5 of glTexSubImage2D are width and height, here the HD camera's 1280x720
		// frame.
		assertEquals(List.of(1280, 720), List.of(tex[4], tex[5]));
		// The outgoing call must be reported before the connection mode.
		assertTrue(events.indexOf(C2CEvent.C2C_OUTGOING_STATE) < events.indexOf(C2CEvent.C2C_P2P_MODE));
		step();
		// One more step runs the main-looper posts that set the connected text and hide the panel.
		assertEquals(str(R.string.connected), a.txtProg1.getText().toString());
		assertEquals(View.GONE, a.rl_progress.getVisibility());
		assertTrue(a.txtTitle.getText().toString().startsWith(HD));
		named();
		// Not on the camera's network: relay, frames go through the queue.
		assertFalse(a.isP2P);
		assertEquals(R.drawable.p2i, resId(a.imgMode.getDrawable()));
		assertNotNull(a.vBuf);
		assertTrue(a.vdoThread.isAlive());
		exit();

		// Joined to D1's own access point, EZ-SEE_ followed by its id, so this connection runs
		// peer-to-peer and decodes frames without vdoThread or vBuf.
		wifi("EZ-SEE_" + D1);
		live(D1, "admin", "5678");
		Object[] d1 = gl.get("glTexSubImage2D");
		assertEquals(List.of(720, 480), List.of(d1[4], d1[5]));
		assertTrue(a.isP2P);
		assertEquals(R.drawable.p2p, resId(a.imgMode.getDrawable()));
		assertNull(a.vdoThread);
		assertNull(a.vBuf);
	}

	@Test
	public void connectionTroubleRetriesOrShowsItsPanel() throws Exception {
		open(D1, "admin", "wrong", "N");
		await(() -> a.rl_disc.getVisibility() == View.VISIBLE, 25000);
		assertEquals(str(R.string.unauthorized), a.txtDisc.getText().toString());
		assertEquals(View.GONE, a.rl_re.getVisibility());
		// A wrong password gives four outgoing attempts, and the loop below checks that each came
		// at least 2900 ms after the one before, by the spy's timestamps.
		assertEquals(4, count(C2CEvent.C2C_OUTGOING_STATE));
		List<Long> calls = new ArrayList<>();
		for (int i = 0; i < events.size(); i++)
			if (events.get(i) == C2CEvent.C2C_OUTGOING_STATE)
				calls.add(times.get(i));
		for (int i = 1; i < 4; i++)
			assertTrue(calls.get(i) - calls.get(i - 1) >= 2900);
		exit();

		events.clear();
		// An empty router makes the stub camera offline, the reverse of setUp.
		Cameras.get(D1).router = "";
		open(D1, "admin", "5678", "N");
		await(() -> a.rl_disc.getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.camera_offline), a.txtDisc.getText().toString());
		run(500);
		// Offline ends the attempt: within 500 ms no connect task remains and no second call is
		// made.
		assertNull(a.connectTask);
		assertEquals(1, count(C2CEvent.C2C_OUTGOING_STATE));
		exit();
		Cameras.get(D1).router = "Workshop";

		live(D1, "admin", "5678");
		events.clear();
		prog.clear();
		long t0 = System.currentTimeMillis();
		// The library ends the live line; the viewer must show its panel and call again no sooner
		// than about five seconds later.
		app.getC2CHandle().terminateConnection(a.line1Id);
		await(() -> a.rl_disc.getVisibility() == View.VISIBLE);
		await(() -> count(C2CEvent.C2C_OUTGOING_STATE) == 1);
		assertTrue(System.currentTimeMillis() - t0 >= 4900);
		// prog was cleared before the drop, so exactly two entries mean the reconnect showed
		// connecting, then connected.
		await(() -> prog.size() == 2);
		assertEquals(List.of(str(R.string.connecting), str(R.string.connected)), prog);
		assertEquals(View.GONE, a.rl_disc.getVisibility());
	}

	@Test
	public void soundButtonPausesAndResumesTheCameraAudio() {
		live(D1, "admin", "5678");
		// The audio track comes up separately from the picture, so it is awaited before its format
		// is read.
		await(() -> a.adoTrack != null && a.adoTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		AudioTrack t = a.adoTrack;
		// D1's sound plays as 8000 Hz mono; the button then toggles pause and play on the same
		// track, swapping the icon.
		assertEquals(8000, t.getSampleRate());
		assertEquals(1, t.getChannelCount());
		click(R.id.btn_hd_sound);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, t.getPlayState());
		assertEquals(R.drawable.voice_press, resId(a.btnSound.getBackground()));
		click(R.id.btn_hd_sound);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, t.getPlayState());
		assertEquals(R.drawable.voice, resId(a.btnSound.getBackground()));
	}

	@Test
	public void snapButtonSavesTheSetNumberOfPictures() throws Exception {
		// Saved before live, so the viewer opens with a snapshot count of 2.
		prefs.SaveSnapPics("2");
		live(D1, "admin", "5678");
		click(R.id.btn_hd_snap);
		// Up to 8 s for the snapshot toast before the saved files are counted.
		await(() -> str(R.string.toast_snap).equals(ShadowToast.getTextOfLatestToast()), 8000);
		List<File> jpgs = files(".jpg");
		assertEquals(2, jpgs.size());
		for (File f : jpgs) {
			BufferedImage img = ImageIO.read(f);
			assertEquals(List.of(720, 480), List.of(img.getWidth(), img.getHeight()));
			int min = 255, max = 0;
			for (int x = 0; x < 720; x += 8) {
				// Bits 8 to 15 of getRGB are green; sampling every 8th pixel of row 240, the
				// middle of 480 rows, a spread over 40 tells a picture from a flat fill.
				int g = img.getRGB(x, 240) >> 8 & 0xff;
				min = Math.min(min, g);
				max = Math.max(max, g);
			}
			assertTrue("a picture, not a blank", max - min > 40);
		}
	}

	@Test
	public void recordButtonWritesAnMp4UntilPressedAgain() throws Exception {
		live(D1, "admin", "5678");
		click(R.id.btn_hd_rec);
		await(() -> a.isRecording);
		long t0 = System.currentTimeMillis();
		run(2500);
		// Back while recording only shows the recording toast and the viewer stays open.
		click(R.id.hd_nav_back);
		assertEquals(str(R.string.recording), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		click(R.id.btn_hd_rec);
		// secs runs from the start of recording to the stop press, the length the audio track must
		// match within 0.5 s.
		double secs = (System.currentTimeMillis() - t0) / 1000.0;
		assertFalse(a.isRecording);
		await(() -> str(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
		List<File> mp4 = files(".mp4");
		assertEquals(1, mp4.size());
		MP4Demuxer file = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4.get(0)));
		DemuxerTrackMeta meta = file.getVideoTracks().get(0).getMeta();
		assertEquals(720, meta.getVideoCodecMeta().getSize().getWidth());
		assertEquals(480, meta.getVideoCodecMeta().getSize().getHeight());
		assertTrue(meta.getTotalFrames() > 0);
		// The camera's sound: AAC frames that decode to 44100 Hz mono, about as long as the recording.
		DemuxerTrack sound = file.getAudioTracks().get(0);
		assertEquals(Codec.AAC, sound.getMeta().getCodec());
		assertEquals(secs, sound.getMeta().getTotalDuration(), 0.5);
		// Decoding the first AAC frame gives the stored PCM format: 44100 Hz mono, not the 8000 Hz
		// the live AudioTrack plays.
		AudioFormat pcm = new AACDecoder(sound.getMeta().getCodecPrivate())
				.decodeFrame(sound.nextFrame().getData(), null).getFormat();
		assertEquals(List.of(44100, 1), List.of(pcm.getSampleRate(), pcm.getChannels()));
	}

	@Test
	public void infoButtonShowsTheStatusEachSecond() {
		live(D1, "admin", "5678");
		// Hooked before the click, so every status update is recorded.
		List<String> st = texts(a.txtStatus);
		// The stub now reports this remaining value, which the status line must end with as 10:30.
		Cameras.get(D1).remain = "0A1E";
		click(R.id.btn_hd_info);
		assertEquals(View.VISIBLE, a.txtStatus.getVisibility());
		assertEquals(View.VISIBLE, a.imgMode.getVisibility());
		assertEquals(View.VISIBLE, a.imgPower.getVisibility());
		// Two or more entries show the status repeating, and the last must already carry the new
		// time.
		await(() -> st.size() >= 2 && st.get(st.size() - 1).contains("10:30"), 5000);
		String s = st.get(st.size() - 1);
		assertTrue(s, s.startsWith(str(R.string.fps)) && s.contains(str(R.string.bitrate)) && s.contains(str(R.string.mbps))
				&& s.endsWith(str(R.string.remain_time) + "10:30"));
		// Robolectric's bitmap description names the image it came from, here the power2 picture
		// for D1's power 2.
		String power = shadowOf(((BitmapDrawable) a.imgPower.getDrawable()).getBitmap()).getDescription();
		assertTrue(power, power.contains("power2"));
		// A second press hides all three again.
		click(R.id.btn_hd_info);
		assertEquals(View.GONE, a.txtStatus.getVisibility());
		assertEquals(View.GONE, a.imgMode.getVisibility());
		assertEquals(View.GONE, a.imgPower.getVisibility());
	}

	@Test
	public void cameraParametersNameTheCameraPaceFramesAndSizeD1FourToThree() {
		// D1 is listed as DVR 1 first, so the camera's own name, Garage, can be seen replacing it
		// in prefs.
		prefs.CreateData(new String[] { D1, "admin", "5678", "DVR 1", "false", "" });
		Cameras.get(D1).params = "03020200000B"; // 5 frames a second
		live(D1, "admin", "5678");
		// The title is the id, two spaces, then the name.
		await(() -> a.txtTitle.getText().toString().equals(D1 + "  Garage"));
		assertEquals("Garage", prefs.readDvrName(D1));
		// Frames are played at most 5 a second now.
		assertEquals(5, a.recFPS);
		// Five frames a second means at least 200 ms per frame (1000 / 5).
		assertTrue(a.duration >= 200);
		run(300);
		// After layout settles the view is as tall as mHeight and 4:3 wide, e.g. 480 high gives
		// 640 wide.
		int w = a.mGLView.getLayoutParams().width, h = a.mGLView.getLayoutParams().height;
		assertEquals(a.mHeight, h);
		assertEquals(h * 4 / 3, w);
	}

	@Test
	public void sirenButtonSoundsTheSirenUntilSwitchedOff() {
		live(HD, "admin", "1234");
		// Waits for the button to appear before pressing it.
		await(() -> a.btnSiren.getVisibility() == View.VISIBLE);
		Camera cam = Cameras.get(HD);
		click(R.id.btn_hd_siren);
		// Switching on yields two set answers and sets ext 05 to 03 on the stub.
		await(() -> setAcks() == 2);
		assertEquals("03", cam.ext.get("05"));
		assertTrue(cam.sounding);
		assertEquals(R.drawable.siren_on, resId(a.btnSiren.getBackground()));
		// Clearing sounding makes the siren stop on its own; more than 9 s later the viewer sends
		// one more set and the stub sounds again.
		cam.sounding = false;
		long t = System.currentTimeMillis();
		await(() -> setAcks() == 3, 12000);
		assertTrue(System.currentTimeMillis() - t > 9000);
		assertTrue(cam.sounding);
		click(R.id.btn_hd_siren);
		// Switching off takes two more answers, five in all, and sets ext 05 to 02.
		await(() -> setAcks() == 5);
		assertEquals("02", cam.ext.get("05"));
		assertFalse(cam.sounding);
		assertEquals(R.drawable.siren_off, resId(a.btnSiren.getBackground()));
	}

	/** Two fingers from (100,100) and (200,200) spread to (to,to) and (300-to,300-to). */
	void pinch(float to) {
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, 100, 100);
		// The pointer index 1 shifted into the action marks the second finger going down.
		touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 200);
		// With to at 50 the fingers end at (50,50) and (250,250), about 283 px apart instead of
		// 141, so the spread doubles.
		touch(t, t + 20, MotionEvent.ACTION_MOVE, to, to, 300 - to, 300 - to);
	}

	void release() {
		long t = SystemClock.uptimeMillis();
		// The second finger lifts, then the first; run(500) lets the view's delayed changes take
		// effect.
		touch(t, t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 250, 250);
		touch(t, t + 10, MotionEvent.ACTION_UP, 250, 250);
		run(500);
	}

	@Test
	public void reverseZoomPanAndDoubleTapResetAct() {
		live(D1, "admin", "5678");
		step();
		// Argument 3 of glTexCoordPointer is the buffer; its first coordinate is 0 normally and
		// above 0 once reversed.
		assertEquals(0f, ((FloatBuffer) gl.get("glTexCoordPointer")[3]).get(0), 0);
		click(R.id.btn_hd_reverse);
		assertTrue(((FloatBuffer) gl.get("glTexCoordPointer")[3]).get(0) > 0);

		// From 1x, doubling the spread gives 2.0 and zoombar 10.
		pinch(50);
		assertEquals("2.0", a.txtZoom.getText().toString());
		assertEquals(10, a.zoombar.getProgress());
		release();
		assertEquals(View.GONE, a.zoomView.getVisibility());
		// Spreading from 141 to about 212 px is 1.5 times, so 2.0 becomes 3.0 and the bar 20: ten
		// bar steps per unit above 1.
		pinch(75);
		assertEquals(View.VISIBLE, a.zoomView.getVisibility());
		assertEquals("3.0", a.txtZoom.getText().toString());
		assertEquals(20, a.zoombar.getProgress());
		release();
		// At zoom 3.0 the renderer scales by the square root of 3, about 1.732.
		assertEquals((float) Math.sqrt(3), (float) gl.get("glScalef")[0], 1e-3);

		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, 100, 100);
		// A drag of 50 px right and 30 down while zoomed must move the picture right, giving a
		// positive x translation.
		touch(t, t + 10, MotionEvent.ACTION_MOVE, 150, 130);
		touch(t, t + 20, MotionEvent.ACTION_UP, 150, 130);
		step();
		assertTrue((float) gl.get("glTranslatef")[0] > 0);

		t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, 100, 100);
		// Two short taps 150 ms apart at one spot form a double tap, which resets scale to 1 and
		// translation to 0.
		touch(t, t + 50, MotionEvent.ACTION_UP, 100, 100);
		touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
		touch(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100);
		step();
		assertEquals(1f, (float) gl.get("glScalef")[0], 0);
		assertEquals(0f, (float) gl.get("glTranslatef")[0], 0);
	}

	@Test
	public void afterAPinchTheFingerLeftDownPansFromWhereItIs() {
		// A bare view with a 2x2 frame (16 bytes, 4 per RGBA pixel) lets the renderer draw without
		// an activity.
		GLViewHD v = new GLViewHD(app, null);
		v.setRenderFrame(2, 2);
		v.setRendererMustInit(true);
		v.renderImg(new byte[16]);
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(v, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 200);
		// The fingers spread from 141 to about 283 px apart, a pinch to twice the size.
		touch(v, t, t + 20, MotionEvent.ACTION_MOVE, 50, 50, 250, 250);
		touch(v, t, t + 30, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 250, 250);
		// 300 ms of looper time pass after the second finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The remaining finger moves 10 px right from (50,50), where it was at pointer-up, not
		// from (100,100).
		touch(v, t, t + 400, MotionEvent.ACTION_MOVE, 60, 50);
		renderer(v).onDrawFrame(gl10);
		Object[] at = gl.get("glTranslatef");
		// The x translation is 10 px over densityDpi times 2, e.g. at 160 dpi 10 / 320 = 0.03125;
		// y stays 0.
		assertEquals(10 / (app.getResources().getDisplayMetrics().densityDpi * 2f), (float) at[0], 1e-6);
		assertEquals(0f, (float) at[1], 0);
	}

	@Test
	public void aGlSurfaceViewMadeInCodeTakesAPictureOnEachOfItsFourLines() throws Exception {
		GLSurfaceViewHD v = new GLSurfaceViewHD(app);
		Field f = GLSurfaceViewHD.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		((GL2Renderer) f.get(v)).onSurfaceCreated(gl10, null);
		for (int line = 0; line < 4; line++)
			v.renderImg(new byte[4], line);
	}

	@Test
	public void controlBarsHideAfterFifteenSecondsAndATapShowsThem() {
		live(D1, "admin", "5678");
		long t0 = System.currentTimeMillis();
		// The lower bound of 13 s allows for the time live took before t0 was read.
		await(() -> a.rl_nav.getVisibility() == View.GONE, 25000);
		assertTrue(System.currentTimeMillis() - t0 > 13000);
		assertEquals(View.GONE, a.rl_control.getVisibility());
		long t = SystemClock.uptimeMillis();
		// One short tap brings both bars back.
		touch(t, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(t, t + 50, MotionEvent.ACTION_UP, 100, 100);
		run(500);
		assertEquals(View.VISIBLE, a.rl_nav.getVisibility());
		assertEquals(View.VISIBLE, a.rl_control.getVisibility());
	}

	/** Waits for an alert saying msg (or titled so) and presses its positive button. */
	void answer(int msg, long ms) {
		String m = str(msg);
		await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message or title into "null", so the check never
			// throws for an alert lacking one.
			return d != null && d.isShowing() && (m.equals(String.valueOf(shadowOf(d).getMessage())) || m.equals(String.valueOf(shadowOf(d).getTitle())));
		}, ms);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
	}

	String dialogBody() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is the app's CustomDialog.
		assertTrue(d instanceof CustomDialog);
		return ((TextView) d.findViewById(R.id.dialog_body_text)).getText().toString();
	}

	@Test
	public void callButtonDialsTheSavedNumberOrSaysWhyNot() throws Exception {
		TelephonyManager tel = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Permission granted and a GSM phone, but no number saved yet, so the button explains
		// instead of dialing.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		shadowOf(tel).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		open(D1, "admin", "5678", "N");
		// The button needs the viewer's dialog manager and emergency number, so both are awaited
		// first.
		await(() -> a.dlgMgmt != null && a.sEmergCall != null);
		click(R.id.btn_hd_call);
		assertEquals(str(R.string.dialog_body_no_set_phone), dialogBody());
		// With no phone radio the other message shows; neither case starts an activity.
		shadowOf(tel).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		click(R.id.btn_hd_call);
		assertEquals(str(R.string.dialog_body_no_phone), dialogBody());
		assertNull(shadowOf(a).getNextStartedActivity());
		exit();

		prefs.SaveEmergCall("0912345678");
		shadowOf(tel).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		open(D1, "admin", "5678", "N");
		// The saved number is loaded into sEmergCall; the button then dials it with ACTION_CALL.
		await(() -> "0912345678".equals(a.sEmergCall));
		click(R.id.btn_hd_call);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:0912345678"), call.getData());
	}

	@Test
	public void qrLaunchJoinsTheCameraWifiThenCalls() {
		wifi("HomeAP");
		shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("HomeAP", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2437),
				ShadowScanResult.newInstance("EZ-SEE_" + D1, "00:11:22:33:44:66", "[WPA-PSK]", -40, 2437)));
		open(D1, "admin", "5678", "Y");
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
		WifiConfiguration conf = wifi.getConfiguredNetworks().get(0);
		// WifiConfiguration takes SSID and key as quoted strings.
		assertEquals("\"EZ-SEE_" + D1 + "\"", conf.SSID);
		assertEquals("\"888888888\"", conf.preSharedKey);
		assertEquals(conf.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

		// The phone never gets there: after the join times out, reconnect is offered.
		assertEquals(0, count(C2CEvent.C2C_OUTGOING_STATE));
		// The failure alert may take up to 25 s; its positive button retries, and still no call is
		// made.
		answer(R.string.cnct_cam_failed, 25000);
		assertEquals(0, count(C2CEvent.C2C_OUTGOING_STATE));

		// This time it joins: the call starts.
		wifi("EZ-SEE_" + D1);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Reporting a connected Wi-Fi network on the camera's SSID lets the retry start the call,
		// peer-to-peer with exactly one outgoing attempt.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> gl.containsKey("glTexSubImage2D"));
		named();
		assertTrue(a.isP2P);
		assertEquals(1, count(C2CEvent.C2C_OUTGOING_STATE));
	}

	@Test
	public void cancellingTheReconnectDialogLeavesAndReleasesTheViewer() throws Exception {
		wifi("HomeAP");
		open(D1, "admin", "5678", "Y");
		// The join of the camera's Wi-Fi timed out.
		a.mWFT.mConfigState = WiFiTool.ConfigState.CONN_IPCAM0;
		// The state is set and the timeout posted directly through the private handler instead of
		// waiting for the real timeout.
		Field h = HDViewer.class.getDeclaredField("handler");
		h.setAccessible(true);
		((Handler) h.get(a)).sendEmptyMessage(WiFiStatus.CONNECT_TIMEOUT);
		step();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.cnct_cam_failed), shadowOf(d).getMessage().toString());
		// The negative button of the reconnect alert cancels and finishes the viewer.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		step();
		assertTrue(a.isFinishing());
		ctl.pause().stop().destroy();
		ctl = null;
		// After destroy the scan receiver must no longer be registered.
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).contains(a.scanRecver));
	}

	@Test
	public void onTheCameraApWithoutInternetTheSetWifiDialogOpensWiFiSetup() {
		wifi("EZ-SEE_" + D1);
		// A loopback address on an interface the machine lacks: unreachable, nothing leaves the machine.
		String host = System.setProperty(Ping.HOST_PROPERTY, "::1%nosuchif");
		try {
			live(D1, "admin", "5678");
			// On the camera's AP with no internet, the set-Wi-Fi alert appears; its positive
			// button opens WiFiSetup with the camera's id and login and finishes the viewer.
			answer(R.string.set_wifi, 20000);
		} finally {
			System.setProperty(Ping.HOST_PROPERTY, host);
		}
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WiFiSetup.class.getName(), i.getComponent().getClassName());
		assertEquals(List.of(D1, "admin", "5678"),
				List.of(i.getStringExtra("CameraID"), i.getStringExtra("Account"), i.getStringExtra("Password")));
		assertTrue(a.isFinishing());
	}

	@Test
	public void defaultLoginInRelayModeOffersAuthentication() {
		// With no camera Wi-Fi this camera is reached by relay; its login leads to the
		// authentication alert, whose positive button opens Authentication flagged as coming from
		// live view.
		live("20000003", "root", "admin");
		answer(R.string.auth_dialog_title, 20000);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Authentication.class.getName(), i.getComponent().getClassName());
		assertEquals("20000003", i.getStringExtra("CameraID"));
		assertEquals("N", i.getStringExtra("FromQR"));
		assertTrue(i.getBooleanExtra("FromLive", false));
	}

	@Test
	public void eachConnectAppendsTheCameraAndTimeToTheLog() throws Exception {
		java.nio.file.Path log = new File(fld, "log.txt").toPath();
		// Earlier content must survive, as the viewer appends to the log.
		Files.writeString(log, "earlier\r\n");
		open(D1, "admin", "5678", "N");
		// LocalDate prints as yyyy-MM-dd, so the entry holds the id, a dash and today's date.
		String stamp = D1 + "-" + LocalDate.now();
		await(() -> {
			try {
				return Files.readString(log).contains(stamp);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		String s = Files.readString(log, StandardCharsets.UTF_8);
		assertTrue(s, s.startsWith("earlier\r\n") && s.contains(C2CEvent.C2C_P2P_MODE.name()));
	}

	@Test
	public void exitSavesTheThumbnailEndsTheCallAndReturnsToTheList() throws Exception {
		live(D1, "admin", "5678");
		// A back press alone keeps the viewer open; the nav back button leaves.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		int line = a.line1Id;
		click(R.id.hd_nav_back);
		// The thumbnail is saved as the camera id plus .jpg, at 180x120.
		BufferedImage thumb = ImageIO.read(new File(fld, D1 + ".jpg"));
		assertEquals(List.of(180, 120), List.of(thumb.getWidth(), thumb.getHeight()));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		// Cleared before destroy, so the termination awaited is the one teardown sends, on the
		// same line.
		events.clear();
		ctl.pause().stop().destroy();
		ctl = null;
		await(() -> events.contains(C2CEvent.C2C_CALL_TERMINATED));
		assertEquals(line, C2CEvent.C2C_CALL_TERMINATED.getLine());
	}
}
