/*
 * Drives M15Viewer through Robolectric against camera 10000001. Each test starts the viewer with
 * the extras MainActivity passes and waits for its first frame. It then clicks buttons or pushes
 * camera commands and SIP events through the application. Finally it checks button backgrounds,
 * texts, log.txt, the audio buffer and pixels of the static frame buffer. The polling helpers idle
 * the main looper between real-time sleeps because frames, audio and SIP answers come from other
 * threads. setUp clears the static frame before each start, and tearDown stops the audio loop and
 * any call.
 */
package com.cynonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alronex.GLView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ez.see.R;
import ntil.application.NtilApplication;
import ntil.hikari.MainActivity;
import ntil.hikari.PrefManager;
import ntil.hikari.SIPEvent;

/**
 * M15Viewer's jobs against camera 10000001 of stubs/m15-cameras.txt (login admin/admin, DVR "Gate DVR",
 * TxSignal 0010: channel 3 has no signal). The stand-in draws channel 1 red, 2 green, 4 yellow.
 */
@RunWith(RobolectricTestRunner.class)
public class M15ViewerTest {
	/**
	 * TIME matches a log timestamp: four-digit year, then two-digit month, day, hour, minute and
	 * second.
	 */
	private static final String CAM = "10000001", TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
	/**
	 * These are the 8-bit RGB values expected for the three channels. shows() accepts each
	 * component within 40, which absorbs the bits RGB_565 drops.
	 */
	private static final int[] RED = { 238, 14, 14 }, GREEN = { 13, 238, 14 }, YELLOW = { 235, 236, 12 };

	private final NtilApplication app = (NtilApplication) RuntimeEnvironment.getApplication();
	private ActivityController<M15Viewer> ctl;
	private M15Viewer v;
	private File fld;

	@Before
	public void setUp() throws Exception {
		// MainActivity makes the folder and an empty log.txt at start-up.
		fld = new File(Environment.getExternalStorageDirectory(), "EZ-SEE");
		fld.mkdirs();
		new File(fld, "log.txt").createNewFile();
		// snapBmp is static, so it would still hold an earlier viewer's frame; clearing it makes
		// awaitVideo wait for this viewer's own first frame.
		M15Viewer.snapBmp = null;
	}

	@After
	public void tearDown() {
		if (v != null)
			v.isKillProc = true; // ends the audio loop
		// Clears the viewer's SIP interface from the application first, then stops whatever call
		// the test left running.
		app.setSIPServiceInterface(null);
		app.SIP_CPlatformCallStop();
	}

	/** Starts the viewer with the extras MainActivity.go2M15Viewer puts. */
	private void start(String pw, String pics) {
		Resources r = app.getResources();
		// Only the password and Pics vary between tests. A password other than admin makes the
		// server login fail. The port and profile come from string resources and are parsed into
		// int extras.
		Intent i = new Intent(app, M15Viewer.class).putExtra("WebACC", r.getString(R.string.web_account))
				.putExtra("WebPW", r.getString(R.string.web_account_pw))
				.putExtra("ServerURL", r.getString(R.string.sip_server_name))
				.putExtra("ProxyURL", r.getString(R.string.sip_server_ip)).putExtra("CamID", CAM)
				.putExtra("ACC", "admin").putExtra("PW", pw).putExtra("NetworkType", "WIFI").putExtra("Pics", pics)
				.putExtra("ProxyPort", Integer.parseInt(r.getString(R.string.sip_server_port)))
				.putExtra("WriteLogLevel", 0).putExtra("Profile", Integer.parseInt(r.getString(R.string.profile_num)))
				.putExtra("Intranet", 0);
		// setup() runs create, start and resume, so the returned activity is already showing its
		// layout.
		ctl = Robolectric.buildActivity(M15Viewer.class, i).setup();
		v = ctl.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier c) throws InterruptedException {
		// Polls every 5 ms for up to 20 s of wall-clock time. Before each check it idles the main
		// looper so UI work posted from worker threads runs. A condition still false at the
		// deadline fails the test.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			idle();
			if (c.getAsBoolean())
				return;
		}
		fail("timed out");
	}

	private GLView gl() {
		return v.findViewById(R.id.surface_view);
	}

	/** Until the first frame has been drawn (snapBmp is set after the view is told). */
	private void awaitVideo() throws InterruptedException {
		await(() -> gl().queryRendererVdoStr() && M15Viewer.snapBmp != null);
		// One more idle runs UI work posted along with the first frame, such as hiding v_progress,
		// which tests check right after.
		idle();
	}

	private void click(int id) {
		v.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private boolean bg(int id, int drawable) {
		// Drawables built from the same resource share one ConstantState, so an identity
		// comparison tells which on or off image a button shows without comparing pixels.
		return v.getDrawable(drawable).getConstantState() == v.findViewById(id).getBackground().getConstantState();
	}

	/** Does act again until done. */
	private static void retry(Runnable act, BooleanSupplier done) throws InterruptedException {
		// done is checked before act, so act is not repeated once its effect shows. Each failed
		// check runs act again on the next 5 ms poll.
		await(() -> {
			if (done.getAsBoolean())
				return true;
			act.run();
			return false;
		});
	}

	private void push(String cmd, BooleanSupplier done) throws InterruptedException {
		byte[] b = cmd.getBytes(StandardCharsets.UTF_8);
		// The command is pushed as UTF-8 bytes with their length, again on every poll until done
		// holds.
		retry(() -> app.NTILCommandPush(b, b.length), done);
	}

	/** True if the current frame (RGB_565) shows this colour left or right of the moving bar. */
	private static boolean shows(int[] c) {
		byte[] f = M15Viewer.snapBmp;
		// Samples row 240 at x = 100 and x = 500; the next step, 900, is past the 640 width.
		for (int x = 100; f != null && x < 640; x += 400) {
			// Each pixel is two little-endian bytes. For example, x = 100 gives i = (240 * 640 +
			// 100) * 2 = 307400.
			int i = (240 * 640 + x) * 2, p = (f[i] & 0xff) | (f[i + 1] & 0xff) << 8;
			// RGB_565 keeps 5, 6 and 5 bits, and shifting back by 3, 2 and 3 gives 8-bit values.
			// Red 238 is stored as 29 and read back as 232, within 40.
			if (Math.abs((p >> 11 << 3) - c[0]) < 40 && Math.abs(((p >> 5 & 63) << 2) - c[1]) < 40
					&& Math.abs(((p & 31) << 3) - c[2]) < 40)
				return true;
		}
		return false;
	}

	/**
	 * Thrown from checkExit to carry the status out of System.exit instead of letting the JVM
	 * stop.
	 */
	static class ExitTrap extends SecurityException {
		final int status;

		ExitTrap(int status) {
			this.status = status;
		}
	}

	/** Runs r and returns the status it passes to System.exit, which is kept from ending the JVM. */
	@SuppressWarnings("removal")
	private static int exitStatus(Runnable r) {
		// Both checkPermission overrides allow everything, so only exits are intercepted while
		// this manager is installed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkPermission(Permission p, Object ctx) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitTrap(status);
			}
		});
		try {
			r.run();
		} catch (RuntimeException e) {
			// The trap may arrive wrapped by the code that called exit, so the whole cause chain
			// is searched. Any other exception is rethrown.
			for (Throwable t = e; t != null; t = t.getCause())
				if (t instanceof ExitTrap)
					return ((ExitTrap) t).status;
			throw e;
		} finally {
			// The manager is removed even when r throws, so later code runs without it.
			System.setSecurityManager(null);
		}
		// Reached only when r returned without calling System.exit.
		fail("no System.exit");
		return -1;
	}

	@Test
	public void liveViewShowsTheCameraInTheGLView() throws Exception {
		start("admin", "1");
		// The progress view shows while waiting for video and must be gone once the first frame is
		// in.
		assertEquals(View.VISIBLE, v.findViewById(R.id.v_progress).getVisibility());
		assertEquals(CAM, text(R.id.xml_cam_id));
		awaitVideo();
		assertEquals(View.GONE, v.findViewById(R.id.v_progress).getVisibility());
		// 640 × 480 pixels at two bytes each gives 614400 bytes of RGB_565.
		assertEquals(640 * 480 * 2, M15Viewer.snapBmp.length);
		await(() -> shows(RED)); // channel 1
	}

	@Test
	public void channelButtonsSwitchTheCameraOncePerThreeSeconds() throws Exception {
		start("admin", "1");
		awaitVideo();
		// t0 is taken before the first switch so the later check can prove the second switch
		// waited at least 3000 ms.
		long t0 = System.currentTimeMillis();
		click(R.id.btn_ch2);
		assertTrue(bg(R.id.btn_ch2, R.drawable.on2) && bg(R.id.btn_ch1, R.drawable.off1)
				&& bg(R.id.btn_ch4, R.drawable.off4));
		click(R.id.btn_ch4); // refused for 3 s
		assertTrue(bg(R.id.btn_ch2, R.drawable.on2) && bg(R.id.btn_ch4, R.drawable.off4));
		await(() -> shows(GREEN));
		// Clicking channel 4 is repeated until it is accepted, which must be no sooner than 3 s
		// after t0.
		retry(() -> click(R.id.btn_ch4), () -> bg(R.id.btn_ch4, R.drawable.on4) && bg(R.id.btn_ch2, R.drawable.off2));
		assertTrue(System.currentTimeMillis() - t0 >= 3000);
		await(() -> shows(YELLOW));
		// The camera's echo of a switch made elsewhere highlights its channel.
		retry(() -> app.SIP_CCommandPutIn("1"), () -> bg(R.id.btn_ch1, R.drawable.on1) && bg(R.id.btn_ch4, R.drawable.off4));
	}

	@Test
	public void soundButtonPlaysTheCameraAudioAndStops() throws Exception {
		start("admin", "1");
		awaitVideo();
		assertTrue(bg(R.id.btn_sound, R.drawable.sound_off));
		click(R.id.btn_sound);
		assertTrue(bg(R.id.btn_sound, R.drawable.sound_on));
		// Turning sound on starts the AudioTrack at once.
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, v.adoTrack.getPlayState());
		// Audio comes in and is taken out to the track.
		await(() -> !v.cirBuf.isEmpty());
		// A fill, drain, fill sequence rules out a buffer that only grows or only stays empty.
		await(() -> v.cirBuf.isEmpty());
		await(() -> !v.cirBuf.isEmpty());
		click(R.id.btn_sound);
		assertTrue(bg(R.id.btn_sound, R.drawable.sound_off));
		// The buffer is empty when sound goes off and is still empty 300 ms later, so nothing more
		// is queued.
		assertTrue(v.cirBuf.isEmpty());
		Thread.sleep(300);
		assertTrue(v.cirBuf.isEmpty());
	}

	@Test
	public void infoBarShowsLogAndFps() throws Exception {
		start("admin", "1");
		awaitVideo();
		ViewFlipper vf = v.findViewById(R.id.viewFlipper);
		click(R.id.info_btn);
		// Child 1 of the flipper is the info bar; done_btn brings back child 0.
		assertEquals(1, vf.getDisplayedChild());
		click(R.id.log_btn);
		assertEquals(View.VISIBLE, v.findViewById(R.id.xml_log).getVisibility());
		// The log starts with a timestamp line followed by lines each beginning with a capital
		// letter. The text doubles as the failure message.
		assertTrue(text(R.id.xml_log), text(R.id.xml_log).matches(TIME + "(\n[A-Z].*)+"));
		click(R.id.fps_btn);
		assertEquals(View.VISIBLE, v.findViewById(R.id.text_fps).getVisibility());
		// Each round sleeps a real second so frames arrive, and advances the looper clock a second
		// so the periodic FPS update runs.
		for (int i = 0; i < 2; i++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// The lookahead rejects 00, so the label must show a two-digit, nonzero frame rate.
		assertTrue(text(R.id.text_fps), text(R.id.text_fps).matches("FPS: (?!00)\\d\\d"));
		click(R.id.done_btn);
		assertEquals(0, vf.getDisplayedChild());
	}

	@Test
	public void cameraMessagesNameTheDvrSetChannelsAndClose() throws Exception {
		PrefManager pm = new PrefManager(app, app.getString(R.string.name_sharepreferences));
		// Stores the camera with an empty name, so the name the camera reports can be seen saved.
		pm.CreateData(new String[] { CAM, "admin", "admin", "", "", "" });
		start("admin", "1");
		awaitVideo();
		await(() -> "Gate DVR".equals(text(R.id.xml_dvrname)));
		assertEquals("Gate DVR", pm.readDvrName(CAM));
		push("dvr name:Back Door", () -> "Back Door".equals(text(R.id.xml_dvrname)));
		// The later name from the command only changes the label.
		assertEquals("Gate DVR", pm.readDvrName(CAM)); // saved once
		// The camera's TxSignal 0010: channel 3 has no signal and cannot be chosen.
		await(() -> "0010".equals(new String(v.chStatus)));
		// Clicking the channel without signal leaves it unhighlighted, while channel 4 can still
		// be chosen.
		click(R.id.btn_ch3);
		assertFalse(bg(R.id.btn_ch3, R.drawable.on3));
		click(R.id.btn_ch4);
		assertTrue(bg(R.id.btn_ch4, R.drawable.on4));
		// After the app close command, the renderer stops reporting video.
		push("app close", () -> !gl().queryRendererVdoStr());
	}

	@Test
	public void commandsArrivingTogetherAllTakeEffect() throws Exception {
		start("admin", "1");
		awaitVideo();
		await(() -> "Gate DVR".equals(text(R.id.xml_dvrname)));
		byte[] name = "dvr name:Back Door".getBytes(StandardCharsets.UTF_8);
		byte[] ch = "channel command:2".getBytes(StandardCharsets.UTF_8);
		// The two commands go in back to back without waiting, so both must take effect rather
		// than one being lost.
		app.NTILCommandPush(name, name.length);
		app.NTILCommandPush(ch, ch.length);
		await(() -> "Back Door".equals(text(R.id.xml_dvrname)) && bg(R.id.btn_ch2, R.drawable.on2));
	}

	@Test
	public void callEventsAreLoggedAndAnEndingOneStopsTheView() throws Exception {
		start("admin", "1");
		awaitVideo();
		// The event is re-sent until its log line appears.
		retry(() -> app.NTILEvent(SIPEvent.WM_USER + 4, 2), () -> text(R.id.xml_log).endsWith("\nTransmission Mode: 2"));
		app.SIP_CPlatformCallStop(); // the SIP client reports the end of the call
		await(() -> text(R.id.xml_log).endsWith("\nCall Terminated") && !gl().queryRendererVdoStr());
		List<String> file = Files.readAllLines(new File(fld, "log.txt").toPath());
		// The file's second line names the camera. Predicted modes must not reach the file, and
		// its last line must be the termination.
		assertTrue(file.toString(), file.get(1).matches(TIME + "--" + CAM) && file.contains("Transmission Mode: 2")
				&& !file.contains("Predicting Transmission Mode")
				&& file.get(file.size() - 1).matches(TIME + "--Call Terminated"));
		// The view is stopped: no picture, buttons off.
		idle();
		// Once the call has ended, sound and channel clicks no longer change their buttons.
		assertEquals(View.GONE, v.findViewById(R.id.v_progress).getVisibility());
		click(R.id.btn_sound);
		click(R.id.btn_ch2);
		assertTrue(bg(R.id.btn_sound, R.drawable.sound_off) && bg(R.id.btn_ch2, R.drawable.off2));
	}

	@Test
	public void failedServerLoginShowsTheAaaFailDialogAndEndsTheWait() throws Exception {
		start("wrong", "1");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& v.findViewById(R.id.v_progress).getVisibility() == View.GONE);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message is the aaa_fail string, and the log ends with the matching option
		// name.
		assertEquals(v.getString(R.string.aaa_fail), shadowOf(d).getMessage().toString());
		assertTrue(text(R.id.xml_log).endsWith("\nSIP_OPTIONS_AAA_FAIL"));
	}

	@Test
	public void stopAndBackEndsTheCallReturnsToTheListAndExitsOnPause() throws Exception {
		start("admin", "1");
		awaitVideo();
		click(R.id.stop_btn);
		// Stop starts MainActivity and finishes the viewer.
		assertEquals(MainActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
		assertTrue(v.isFinishing());
		idle();
		// A return of -1 from SIP_CCommandPutIn is the sign that no call is up.
		assertEquals(-1, app.SIP_CCommandPutIn("1")); // no call
		// Pausing the finished viewer calls System.exit(0), which exitStatus catches.
		assertEquals(0, exitStatus(() -> ctl.pause()));
	}

	@Test
	public void backTwiceEndsTheCallAndExits() throws Exception {
		start("admin", "1");
		awaitVideo();
		v.onBackPressed();
		// The first back press only shows the exit toast and keeps the call up.
		assertEquals(v.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		assertNotEquals(-1, app.SIP_CCommandPutIn("1"));
		// The second back press exits with status 0 and ends the call.
		assertEquals(0, exitStatus(() -> v.onBackPressed()));
		assertEquals(-1, app.SIP_CCommandPutIn("1"));
	}
}
